package app.audio.filter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GainFilterTest {

  @Test
  public void raisesAndLowers16BitLittleEndianSamplesAndClamps() {
    // 1000, -1000, 30000, -30000 as little-endian pairs.
    byte[] samples = {(byte) 0xE8, 0x03, 0x18, (byte) 0xFC, 0x30, 0x75, (byte) 0xD0, (byte) 0x8A};
    new GainFilter(6, 16).process(samples);
    // +6 dB: 1996, -1996, clamped to 32767 and -32768.
    assertArrayEquals(new byte[] {(byte) 0xCC, 0x07, 0x34, (byte) 0xF8,
        (byte) 0xFF, 0x7F, 0x00, (byte) 0x80}, samples);

    byte[] quieter = {(byte) 0xE8, 0x03};
    new GainFilter(-6, 16).process(quieter);
    // -6 dB: 500.
    assertArrayEquals(new byte[] {(byte) 0xF4, 0x01}, quieter);
  }

  @Test
  public void raises8BitSamplesAndClamps() {
    byte[] samples = {10, -10, 100, -100};
    new GainFilter(6, 8).process(samples);
    assertArrayEquals(new byte[] {19, -19, 127, -128}, samples);
  }

  @Test
  public void levelZeroLeavesSamplesUnchanged() {
    byte[] samples = {10, 20, 30, 40};
    GainFilter filter = new GainFilter(6, 16);
    filter.setLevel(0);
    filter.process(samples);
    assertArrayEquals(new byte[] {10, 20, 30, 40}, samples);
  }
}
