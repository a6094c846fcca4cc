package com.solsalia.audioservice.api;

/**
 * Position and duration of the playing track, in milliseconds, taken at one moment.
 */
public class AudioTrack2 {

    private final long position;
    private final long duration;

    public AudioTrack2(long position, long duration) {
        this.position = position;
        this.duration = duration;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }
}
