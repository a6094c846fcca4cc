package com.solsalia.audioservice;

/**
 * Moves the player to a position in milliseconds.
 */
class SeekTask implements Runnable {
    final MediaService service;
    final int position;

    SeekTask(MediaService service, int position) {
        this.service = service;
        this.position = position;
    }

    @Override
    public void run() {
        if (!service.isPlayerPlaying()) {
            return;
        }
        service.player.seekTo(position);
    }
}
