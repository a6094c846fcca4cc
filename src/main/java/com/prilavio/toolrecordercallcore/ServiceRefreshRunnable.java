/*
 * Runnable that calls downloadRecording on the activity held by its
 * RecordingDetailsItemClickListener.
 */
package com.prilavio.toolrecordercallcore;

class ServiceRefreshRunnable implements Runnable {
    final RecordingDetailsItemClickListener host;

    ServiceRefreshRunnable(RecordingDetailsItemClickListener host) {
        this.host = host;
    }

    public void run() {
        host.activity.downloadRecording();
    }
}
