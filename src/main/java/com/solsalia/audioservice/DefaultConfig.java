package com.solsalia.audioservice;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import app.audio.recording.recorder.RecorderSettings;

/**
 * Same settings as VoiceCallConfig, except isFormatSupported rejects every format.
 */
class DefaultConfig implements RecorderSettings {
    final AudioRecorder2 service;

    DefaultConfig(AudioRecorder2 service) {
        this.service = service;
    }
    @Override
    public int getAudioFormat() {
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    @Override
    public int getAudioSource() {
        // Read at call time, so the value follows the service's most recent loadPreferences.
        return service.audioSource;
    }

    @Override
    public int getChannelConfig() {
        return AudioFormat.CHANNEL_IN_MONO;
    }
    @Override
    public int getSampleRate() {
        return service.sampleRate;
    }
    @Override
    public int getRecordSampleRate() {
        return service.sampleRate;
    }

    @Override
    public int getBitRate() {
        return 64000;
    }

    @Override
    public int getFileType() {
        return MediaRecorder.OutputFormat.DEFAULT;
    }
    @Override
    public boolean isFormatSupported(String format) {
        return false;
    }
}
