/*
 * Starts playback of the given track on the worker thread: it re-checks recording, requests focus,
 * starts the service and enters the foreground, prepares the track, starts the progress loop and
 * recomputes the state. A failed prepare drops the foreground and removes its notification instead
 * of recomputing the state.
 */
package com.solsalia.audioservice;

import com.solsalia.audioservice.api.TrackMetadata;

import java.io.IOException;

class StartRecordingTask implements Runnable {
    final MediaService service;
    final TrackMetadata source;

    StartRecordingTask(MediaService service, TrackMetadata source) {
        this.service = service;
        this.source = source;
    }

    @Override
    public void run() {
        if (service.isRecordingActive()) {
            return;
        }
        try {
            // Request audio focus for playback
            if (!service.requestFocus()) {
                return;
            }
            service.start();
            service.enterForeground();
            service.player.prepare(source);
            service.scheduleProgressUpdate();
            service.updatePlaybackState();
        } catch (IOException e) {
            service.stopForegroundState();
        }
    }
}
