/*
 * Runs one step of the progress loop; syncPlayerState reports the position and schedules this same
 * task again while the player stays active.
 */
package com.solsalia.audioservice;

class ProgressUpdateTask implements Runnable {
    final MediaService service;

    ProgressUpdateTask(MediaService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.syncPlayerState();
    }
}
