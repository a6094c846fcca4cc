package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

/**
 * Yes button of the plain delete confirmation (a recording without a cloud copy).
 */
class DeleteYesListener implements DialogInterface.OnClickListener {
    final RecordingDetailsActivity activity;

    DeleteYesListener(RecordingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteRecording(true, false);
    }
}
