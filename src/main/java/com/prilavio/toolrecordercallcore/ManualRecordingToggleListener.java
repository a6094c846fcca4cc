package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.view.View;

/**
 * Start/stop button of the manual recording dialog: asks the service to toggle the recording and
 * relabels the button.
 */
class ManualRecordingToggleListener implements View.OnClickListener {
    final ManualRecordingDialog manager;
    final Context context;

    ManualRecordingToggleListener(ManualRecordingDialog manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        ManualRecordingDialog.sendStartStopRecordingIntent(context);
        manager.setRecordingState(!manager.recording);
    }
}
