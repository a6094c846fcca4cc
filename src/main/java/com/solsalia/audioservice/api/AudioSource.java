package com.solsalia.audioservice.api;

import java.io.Serializable;

/**
 * Information about a call, passed to MediaService as the Serializable "call" extra and handed to
 * the Exporter to name the recording file.
 */
public interface AudioSource extends Serializable {
}
