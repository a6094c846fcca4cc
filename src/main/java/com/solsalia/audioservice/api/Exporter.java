package com.solsalia.audioservice.api;

import com.solsalia.audioservice.MediaService;

/**
 * Names and takes over finished recordings. MediaService creates it by reflection, so an
 * implementation needs a public no-argument constructor.
 */
public interface Exporter {

    void attach(MediaService service);

    /**
     * The file name (without directory and extension) for a call, or null when it should not be
     * recorded.
     */
    String encodeFile(AudioSource source);

    /**
     * Called with the session of a recording that just stopped.
     */
    void setCallback(ExportCallback session);

    void destroy();
}
