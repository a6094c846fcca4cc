package com.solsalia.audioservice.api;

/**
 * A track to record: the call it belongs to, the output directory and the file name without
 * extension.
 */
public interface TrackInfo {

    AudioSource getSource();

    /**
     * The output directory; null selects the recorder's default directory.
     */
    String getDisplayName();

    String getFileName();
}
