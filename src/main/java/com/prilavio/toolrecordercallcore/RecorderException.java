package com.prilavio.toolrecordercallcore;

/**
 * A recorder could not be set up, probed or started.
 */
public class RecorderException extends Exception {

    public RecorderException(String message) {
        super(message);
    }

    public RecorderException(String message, Throwable cause) {
        super(message, cause);
    }
}
