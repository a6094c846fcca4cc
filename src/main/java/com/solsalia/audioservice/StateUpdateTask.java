/*
 * Recomputes the service's playback state on the worker thread, as queued by
 * scheduleBackgroundCheck and onStartCommand.
 */
package com.solsalia.audioservice;

class StateUpdateTask implements Runnable {
    final MediaService service;

    StateUpdateTask(MediaService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.updatePlaybackState();
    }
}
