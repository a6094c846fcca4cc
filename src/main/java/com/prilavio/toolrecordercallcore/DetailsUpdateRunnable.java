package com.prilavio.toolrecordercallcore;

/**
 * Defers downloadFromCloud, with the refresh flag captured at construction.
 */
class DetailsUpdateRunnable implements Runnable {
    final RecordingDetailsActivity activity;
    final boolean refresh;

    DetailsUpdateRunnable(RecordingDetailsActivity activity, boolean refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    public void run() {
        activity.downloadFromCloud(refresh);
    }
}
