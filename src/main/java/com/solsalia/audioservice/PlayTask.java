/*
 * Toggles playback on the service's worker thread: a playing player is paused; otherwise, after
 * audio focus is granted, a paused player is resumed, or the service is started in the foreground
 * and the given track is prepared, which also starts the progress loop. Every branch that changes
 * the player ends in updatePlaybackState.
 */
package com.solsalia.audioservice;

import com.solsalia.audioservice.api.TrackMetadata;

import java.io.IOException;

class PlayTask implements Runnable {
    final MediaService service;
    final TrackMetadata source;

    PlayTask(MediaService service, TrackMetadata source) {
        this.service = service;
        this.source = source;
    }

    @Override
    public void run() {
        if (service.isRecordingActive()) {
            return;
        }
        if (service.player.isPlaying()) {
            service.player.pause();
            service.updatePlaybackState();
        } else {
            // Request audio focus for playback
            if (!service.requestFocus()) {
                // Without focus nothing changes, and the state is not recomputed.
                return;
            }
            if (service.isPlayerReady()) {
                service.player.resumeIfActive();
                service.updatePlaybackState();
            } else {
                try {
                    // Starting the service and entering the foreground come before prepare, so the
                    // service is already foreground while the track is prepared.
                    service.start();
                    service.enterForeground();
                    service.player.prepare(source);
                    service.scheduleProgressUpdate();
                    service.updatePlaybackState();
                } catch (IOException e) {
                    // A failed prepare still recomputes the state, so the session reflects
                    // whatever state the player is left in.
                    service.updatePlaybackState();
                }
            }
        }
    }
}
