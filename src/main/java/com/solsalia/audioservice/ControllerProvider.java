package com.solsalia.audioservice;

import com.solsalia.audioservice.api.AudioSource;

/**
 * Gives the recorder the call that is currently going on.
 */
interface ControllerProvider {

    /**
     * The current call, or null when there is none.
     */
    AudioSource getController();
}
