/*
 * Negative-button listener for the plain delete confirmation: pressing cancel only asks the
 * fragment behind the action mode callback to refresh its action mode.
 */
package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

class ActionDeleteCancelListener implements DialogInterface.OnClickListener {

    final RecordingActionModeCallback owner;

    ActionDeleteCancelListener(RecordingActionModeCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.fragment.updateActionMode();
    }
}
