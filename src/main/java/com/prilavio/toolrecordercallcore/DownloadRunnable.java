package com.prilavio.toolrecordercallcore;

import com.prilavio.toolrecordercall.R;

import java.io.File;

/**
 * Worker thread of RecordingDetailsActivity.downloadRecording: downloads the cloud copy to the
 * recording's own path and marks it local ("keep offline").
 */
class DownloadRunnable implements Runnable {
    final RecordingDetailsActivity activity;

    DownloadRunnable(RecordingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.cloudClient.download(activity.recording,
                    new File(SettingsUtil.resolveStoragePath(activity.recordingPath)), true, activity.downloadDialog);
        } catch (Exception e) {
            activity.showError(activity.res.getString(
                    activity.mapCloudStringRes(R.string.failed_to_download_from_dropbox)));
        }

        activity.dialogHelper.dismissDialog(activity.downloadDialog);
    }
}
