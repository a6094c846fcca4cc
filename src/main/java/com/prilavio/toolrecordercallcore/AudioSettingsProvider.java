/*
 * Supplies recorder settings to the recording library. Sample rate, channel layout, encoding, bit
 * rate and compressed rate are fixed constants. Gain, audio source and the low-level recording
 * check are read from the recorder thread's owner on every call, so a change on the owner shows up
 * at the next query.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.media.AudioFormat;

import app.audio.recording.recorder.RecorderSettings;

/**
 * Fixed 44100 Hz mono 16-bit PCM. Gain, source and
 * support come from the owner.
 */
class AudioSettingsProvider implements RecorderSettings {
  final RecorderThread thread;
  
  AudioSettingsProvider(RecorderThread thread) {
    this.thread = thread;
  }
  
  @Override
  public int getSampleRate() {
    return 44100;
  }
  
  @Override
  public boolean isLowLevelRecordingNeeded(String value) {
    // The value argument is not used; the answer depends only on the owner's context, audio method
    // and audio format as passed to SettingsUtil.
    Context context = this.thread.owner.context;
    int audioMethod = this.thread.owner.audioMethod;
    int audioFormat = this.thread.owner.audioFormat;
    return SettingsUtil.isRecordingSupported(context, audioMethod, audioFormat);
  }
  
  @Override
  public int getChannelConfig() {
    return AudioFormat.CHANNEL_IN_MONO;
  }
  
  @Override
  public int getAudioFormat() {
    return AudioFormat.ENCODING_PCM_16BIT;
  }
  
  @Override
  public int getBitRateKbps() {
    return 64;
  }
  
  @Override
  public int getGainLevel() {
    return this.thread.owner.getGainDecibels();
  }
  
  @Override
  public int getCompressedSampleRate() {
    return 44100;
  }
  
  @Override
  public int getAudioSource() {
    return this.thread.owner.audioSource;
  }
}
