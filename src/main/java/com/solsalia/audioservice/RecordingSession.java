package com.solsalia.audioservice;

import com.solsalia.audioservice.api.ExportCallback;
import com.solsalia.audioservice.api.TrackInfo;

/**
 * Holds the full output path, source and owner from startRecording; stopRecording hands it to the
 * exporter.
 */
class RecordingSession implements ExportCallback {

    final String fileName;
    final TrackInfo source;
    final AudioRecorder2 owner;

    RecordingSession(AudioRecorder2 owner, String fileName, TrackInfo source) {
        this.owner = owner;
        this.fileName = fileName;
        this.source = source;
    }
}
