package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

/**
 * "Enable" button of the recording-not-enabled dialog: turns service_run on and refreshes the
 * notification to match.
 */
class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ConfirmDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppConfig.setServiceRun(activity, true);
        RecordingNotification.getInstance(activity.getApplicationContext()).refreshRecordingNotification();
    }
}
