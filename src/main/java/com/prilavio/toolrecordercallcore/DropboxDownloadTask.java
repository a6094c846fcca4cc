/*
 * Runnable that downloads the details activity's recording into a temp file unless that was
 * already done, shares the file, and then dismisses the download dialog.
 */
package com.prilavio.toolrecordercallcore;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.cloud.CloudException;

import java.io.File;
import java.io.FileNotFoundException;

class DropboxDownloadTask implements Runnable {
    final RecordingDetailsActivity activity;
    final boolean refresh;

    DropboxDownloadTask(RecordingDetailsActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    public void run() {

        try {
            String localPath = SettingsUtil.resolveStoragePath(activity.getTempFilePath());
            // cloudReady prevents a second download, and the temp directory is emptied before each
            // new download.
            if (!activity.cloudReady) {
                activity.clearTempDir();
                activity.cloudClient.download(activity.recording, new File(localPath), false,
                        activity.downloadDialog);
            }
            // The flag is set only once the file exists, so a download that left no file is tried
            // again on the next run.
            if ((new File(localPath)).exists()) {
                activity.cloudReady = true;
            }
            activity.shareWithNumber(localPath, refresh);
        } catch (FileNotFoundException e) {
            // Both caught failures show the same download error, with the string resource passed
            // through mapCloudStringRes.
            activity.showError(activity
                    .res.getString(activity.mapCloudStringRes(R.string.failed_to_download_from_dropbox)));
        } catch (CloudException e) {
            activity.showError(activity
                    .res.getString(activity.mapCloudStringRes(R.string.failed_to_download_from_dropbox)));
        }

        // Reached after success and after either caught exception.
        activity.dialogHelper.dismissDialog(activity.downloadDialog);
    }
}
