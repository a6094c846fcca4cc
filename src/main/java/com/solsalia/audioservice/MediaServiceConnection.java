package com.solsalia.audioservice;

/**
 * A client's connection to MediaService, giving the playback controls once bound.
 */
public interface MediaServiceConnection {

    /**
     * The bound service, or null before the connection is made.
     */
    MediaService getControl();
}
