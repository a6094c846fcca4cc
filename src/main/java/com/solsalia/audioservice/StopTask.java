/*
 * Stops an active player on the worker thread, leaving the foreground while keeping the
 * notification shown, then recomputes the state.
 */
package com.solsalia.audioservice;

class StopTask implements Runnable {
    final MediaService service;

    StopTask(MediaService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!service.isPlayerPlaying()) {
            return;
        }
        service.stopForegroundKeep(false);
        service.player.stopPlayback();
        service.updatePlaybackState();
    }
}
