/*
 * Negative-button listener for the plain save or upload confirmation: pressing cancel only makes
 * the owning fragment refresh its action mode through the callback.
 */
package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

class ActionDialogCancelListener implements DialogInterface.OnClickListener {

    final RecordingActionModeCallback owner;

    ActionDialogCancelListener(RecordingActionModeCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.fragment.updateActionMode();
    }
}
