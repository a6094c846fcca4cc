/*
 * Resumes playback on the worker thread once audio focus is granted, starting the progress loop
 * only when playOrResume reports success. Without focus nothing happens, and an IOException drops
 * the foreground state along with its notification.
 */
package com.solsalia.audioservice;

import java.io.IOException;

class ResumePlaybackTask implements Runnable {
    final MediaService service;

    ResumePlaybackTask(MediaService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.isRecordingActive()) {
            return;
        }
        try {
            if (service.requestFocus()) {
                if (service.player.playOrResume()) {
                    service.scheduleProgressUpdate();
                }
                service.updatePlaybackState();
            }

        } catch (IOException e) {
            service.stopForegroundState();
        }
    }
}
