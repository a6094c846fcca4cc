package com.solsalia.audioservice;

import android.os.Environment;

import com.solsalia.audioservice.api.AudioSource;
import com.solsalia.audioservice.api.TrackInfo;

class CallRecordingSource implements TrackInfo {

    final String fileName;
    final AudioSource target;
    final AudioRecorder2 owner;

    CallRecordingSource(AudioRecorder2 owner, String fileName, AudioSource target) {
        this.owner = owner;
        this.fileName = fileName;
        this.target = target;
    }

    @Override
    public AudioSource getSource() {
        return target;
    }

    @Override
    public String getDisplayName() {
        // startRecording uses this as the output directory, not as a label. It is never null, so
        // call recordings never fall back to the Voice directory.
        return Environment.getExternalStorageDirectory() + "/Recordings/Calls";
    }

    @Override
    public String getFileName() {
        return fileName;
    }
}
