package com.lantemex;

/**
 * Where a loaded image came from.
 */
public enum LoadedFrom {
    DISK
}
