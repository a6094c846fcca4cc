package com.solsalia.audioservice.api;

/**
 * A finished recording handed to the Exporter.
 */
public interface ExportCallback {
}
