/*
 * Click-free dismiss listener that keeps a reference to the owning cloud-auth dialog fragment; its
 * dismiss callback does nothing.
 */
package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

class ChoiceDismissListener implements DialogInterface.OnDismissListener
{
    final MainActivity.CloudAuthDialogFragment owner;

    ChoiceDismissListener(MainActivity.CloudAuthDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
