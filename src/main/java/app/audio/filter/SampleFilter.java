package app.audio.filter;

import java.nio.ShortBuffer;

/**
 * PCM audio sample filter.
 */
public interface SampleFilter {
  /**
   * Filters change the given samples in place and return nothing.
   */
  void process(byte[] samples);

  void processShorts(ShortBuffer samples);
}
