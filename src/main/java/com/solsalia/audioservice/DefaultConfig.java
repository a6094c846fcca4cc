package com.solsalia.audioservice;

import android.media.AudioFormat;

import app.audio.recording.recorder.RecorderSettings;

/**
 * Same settings as VoiceCallConfig, except isLowLevelRecordingNeeded rejects every format.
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
        return false;
    }
}
