package com.solsalia.audioservice.api;

/**
 * Receives the playback state and progress from MediaService.
 */
public interface PlaybackListener {

    /**
     * Progress ticks are delivered only while this returns true.
     */
    boolean isReady();

    void onTrackChanged(AudioTrack2 track);

    /**
     * 0 stopped, 1 recording, 3 playing, 4 paused.
     */
    void onStateChanged(int state);
}
