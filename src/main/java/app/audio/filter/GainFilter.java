package app.audio.filter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class GainFilter implements SampleFilter {
  /**
   * Gain in terms of decibels.
   */
  private int level;

  /**
   * Sample bit depth.
   */
  private int bitDepth;

  public GainFilter(int gain, int bitDepth) {
    this.level = gain;
    this.bitDepth = bitDepth;
  }

  private boolean isEnabled() {
    return level != 0;
  }

  public void setLevel(int value) {
    level = value;
  }

  /**
   * Computes the multiplication factor for the gain.
   *
   * @return double Multiplication factor for the gain
   */
  private double gainFactor() {
    double factor = 1.0;

    if (level != 0) {
      // Example: level 6 gives 2^(6/6.014), about 1.997, nearly doubling; level -6 gives about
      // 0.5.
      factor = Math.pow(2.0d, level / 6.014d);
    }

    return factor;
  }

  /**
   * Applies gain, clamping the result to the 8 bit range.
   * @param rawValue 8bit Value to scale
   * @return Scaled 8bit Value
   */
  private byte applyGain(final byte rawValue) {
    int value = rawValue;

    if (isEnabled()) {
      // The compound assignment truncates the product toward zero. Example: byte 100 at level 6
      // gives 199, which is clamped to 127.
      value *= gainFactor();

      if (value > Byte.MAX_VALUE) {
        value = Byte.MAX_VALUE;
      }
      if (value < Byte.MIN_VALUE) {
        value = Byte.MIN_VALUE;
      }
    }

    return (byte) value;
  }

  /**
   * Applies gain, clamping the result to the 16 bit range.
   * @param rawValue 16 bit Value to scale
   * @return Scaled 16 bit Value
   */
  private short applyGain(final short rawValue) {
    int value = rawValue;

    if (isEnabled()) {
      value *= gainFactor();

      if (value > Short.MAX_VALUE) {
        value = Short.MAX_VALUE;
      }

      if (value < Short.MIN_VALUE) {
        value = Short.MIN_VALUE;
      }
    }

    return (short) value;
  }

  /**
   * Processes raw samples; 16 bit samples are read as little-endian pairs of bytes.
   *
   * @param samples raw samples.
   */
  @Override
  public void process(byte[] samples) {
    int i;

    if (bitDepth == 16) {
      // The view shares the array, so writes land straight in samples; a trailing odd byte is left
      // unchanged.
      ShortBuffer shorts =
          ByteBuffer.wrap(samples).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
      for (i = 0; i < shorts.limit(); ++i) {
        shorts.put(i, applyGain(shorts.get(i)));
      }
    } else {
      // Any depth other than 16 treats each byte as one signed sample.
      for (i = 0; i < samples.length; ++i) {
        samples[i] = applyGain(samples[i]);
      }
    }
  }

  @Override
  public void processShorts(ShortBuffer shorts) {
    // Only a 16-bit filter changes anything here, and indexing runs from 0 to limit whatever the
    // position.
    if (bitDepth == 16) {
      for (int i = 0; i < shorts.limit(); ++i) {
        shorts.put(i, applyGain(shorts.get(i)));
      }
    }
  }
}
