package com.lantemex;

import java.io.InputStream;

/**
 * What a RequestHandler loaded: the image's stream and where it came from.
 */
public final class Result {

    final InputStream stream;
    final LoadedFrom loadedFrom;

    public Result(InputStream stream, LoadedFrom loadedFrom) {
        this.stream = stream;
        this.loadedFrom = loadedFrom;
    }
}
