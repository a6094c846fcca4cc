package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

/**
 * "Cancel" button of the recording-not-enabled dialog: the dialog may be shown again later.
 */
class ResetFlagDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ResetFlagDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.notEnabledDialogShown = false;
    }
}
