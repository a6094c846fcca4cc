package com.solsalia.audioservice.recorder;

import android.media.AudioFormat;

import app.audio.recording.recorder.RawAudioRecorder;

/**
 * PCM recorder writing WAV files, built from the sample format as bits per sample and channel
 * count. It is a RawAudioRecorder, so its AudioRecord is available to the in-call hook.
 */
public class RecorderAdapter extends RawAudioRecorder {

    public RecorderAdapter(int audioSource, int sampleRate, int channelConfig, int bitsPerSample,
                           int channels) {
        super("wav", audioSource, sampleRate, channelConfig,
                bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
                sampleRate * bitsPerSample * channels);
    }
}
