package com.solsalia.audioservice;

import com.solsalia.audioservice.api.TrackInfo;

/**
 * Starts recording a call track and refreshes the state.
 */
class PlayItemTask implements Runnable {
    final MediaService service;
    final TrackInfo track;

    PlayItemTask(MediaService service, TrackInfo track) {
        this.service = service;
        this.track = track;
    }

    @Override
    public void run() {
        // Checked again because recording may have started after this task was queued.
        if (service.isRecordingActive()) {
            return;
        }
        service.recorder.startRecording(track);
        service.updatePlaybackState();
    }
}
