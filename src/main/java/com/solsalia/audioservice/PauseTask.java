/*
 * Pauses the player on the service's worker thread, unless recording has started, and then
 * recomputes the service state.
 */
package com.solsalia.audioservice;

class PauseTask implements Runnable {
    final MediaService service;

    PauseTask(MediaService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.isRecordingActive()) {
            return;
        }
        service.player.pause();
        service.updatePlaybackState();
    }
}
