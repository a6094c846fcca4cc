package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

/**
 * Cancel button of the save-to-cloud dialog: nothing is saved.
 */
class SaveToCloudNoListener implements DialogInterface.OnClickListener {
    final RecordingDetailsActivity activity;

    SaveToCloudNoListener(RecordingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
