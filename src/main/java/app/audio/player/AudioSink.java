package app.audio.player;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

import app.audio.filter.SampleFilter;

/**
 * Consumes decoded audio output.
 */
public interface AudioSink {
  int getAudioSessionId();

  void pause();

  void resume();

  void setFilter(SampleFilter sampleFilter);

  void setCodec(MediaCodec codec);

  /**
   * Called once per decoded output buffer holding PCM; the sink applies its filter, if any, before
   * output.
   */
  void write(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo);

  /**
   * Release the resources taken by the sink.
   */
  void release();

  /**
   * Close the resource. Finished writing.
   */
  void close();
}
