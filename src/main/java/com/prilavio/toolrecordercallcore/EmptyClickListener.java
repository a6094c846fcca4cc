/*
 * Click handler with an empty body; attaching it gives a view a click handler that does nothing.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
    final MobileDataWarner owner;

    EmptyClickListener(MobileDataWarner owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        // Consume clicks
    }
}
