package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

/**
 * Yes button of the save-to-cloud dialog: saves with a cloud upload when "save to the cloud too"
 * is ticked (storing "always" when that is ticked too), otherwise saves locally and leaves.
 */
class SaveToCloudYesListener implements DialogInterface.OnClickListener {
    final RecordingDetailsActivity activity;

    SaveToCloudYesListener(RecordingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.optionFlagH) {
            if (activity.optionFlagI) {
                AppConfig.setAutoSaveToCloud(activity, true);
            }
            activity.showProcessing();
        } else {
            activity.exitWithSave();
        }
    }
}
