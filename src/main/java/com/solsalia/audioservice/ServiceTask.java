package com.solsalia.audioservice;

/**
 * Toggles the call recording (the overlay's record button) and refreshes the state.
 */
class ServiceTask implements Runnable {
    final MediaService service;

    ServiceTask(MediaService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.recorder.restartRecording();
        service.updatePlaybackState();
    }
}
