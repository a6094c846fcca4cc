package com.solsalia.audioservice;

/**
 * Stops the call recording and refreshes the state.
 */
class ReleaseTask implements Runnable {
    final MediaService service;

    ReleaseTask(MediaService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.recorder.stopRecording();
        service.updatePlaybackState();
    }
}
