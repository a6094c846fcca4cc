package com.prilavio.toolrecordercallcore;

/**
 * Worker thread of RecordingDetailsActivity.showProcessing: saves the recording if it is not
 * saved yet and queues it for the cloud (location 10 and a full sync for built-in recordings,
 * otherwise 3 and an upload). The sync's finish broadcast refreshes the screen.
 */
class ProcessingRunnable implements Runnable {
    final RecordingDetailsActivity activity;

    ProcessingRunnable(RecordingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        RecordingsManager database = activity.database;
        RecordingEntry recording = activity.recording;

        try {
            database.reopenWritable();

            if (recording.getStatus() == 0) {
                database.saveRecording(recording);
            }

            if (recording.isOutgoing()) {
                database.setCloudLocation(recording, 10);
                database.requestSyncAll();
            } else {
                database.setCloudLocation(recording, 3);
                database.requestSyncUpload();
            }
        } finally {
            database.closeDatabase();
        }

        RecordingListFragment.setRefreshPending(true);
        activity.dialogHelper.dismissDialog(activity.processingDialog);
    }
}
