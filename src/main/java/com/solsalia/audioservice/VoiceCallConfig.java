package com.solsalia.audioservice;

import android.media.AudioFormat;

import app.audio.recording.recorder.RecorderSettings;

/**
 * Recorder settings taken from the recorder's preferences; every format is accepted.
 */
class VoiceCallConfig implements RecorderSettings {
    final AudioRecorder2 service;

    VoiceCallConfig(AudioRecorder2 service) {
        this.service = service;
    }
    @Override
    public int getAudioFormat() {
        // Format, channel and bit rate are fixed. Sample rate and source are read from the service
        // on every call, so they reflect its last loadPreferences.
        return AudioFormat.ENCODING_PCM_16BIT;
    }
    @Override
    public int getAudioSource() {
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
    public int getCompressedSampleRate() {
        return service.sampleRate;
    }
    @Override
    public int getBitRateKbps() {
        return 64;
    }

    @Override
    public int getGainLevel() {
        // No gain
        return 0;
    }

    @Override
    public boolean isLowLevelRecordingNeeded(String format) {
        // This is the only difference from DefaultConfig: every format is reported as supported.
        return true;
    }
}
