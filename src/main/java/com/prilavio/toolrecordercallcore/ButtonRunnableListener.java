/*
 * Click handler that runs the Runnable held in the owner's pendingAction, read at click time and
 * not at construction.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class ButtonRunnableListener implements View.OnClickListener {
    final MobileDataWarner owner;

    ButtonRunnableListener(MobileDataWarner owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        owner.pendingAction.run();
    }
}
