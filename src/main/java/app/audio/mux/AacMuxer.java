/*
 * Wraps AAC frames from a MediaCodec encoder in 7-byte ADTS headers and appends them to a file.
 * The constructor sizes a reused frame buffer and maps the sample rate to its ADTS index. start
 * opens the file and must run before writeSample, which writes the header and copies the payload
 * behind it.
 */
package app.audio.mux;

import android.media.MediaCodec;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Muxes AAC frames.
 */
public class AacMuxer {
  /**
   * AAC profile.
   */
  private int profile = 2; // AAC LOW

  /**
   * AAC sampling frequency index.
   */
  private int sampleRateIndex = 4; // 44.1kHz

  /**
   * AAC channel count.
   */
  private int channelConfig = 1;

  /**
   * Supported sample rates.
   */
  private static final int[] SAMPLE_RATES = new int[]{
      96000,
      88200,
      64000,
      48000,
      44100,
      32000,
      24000,
      22050,
      16000,
      12000,
      11025,
      8000,
      7350
  };

  private String path;

  private FileOutputStream output;

  private byte[] frameBuffer;

  /**
   * Creates an instance.
   */
  public AacMuxer(String path, int frameSize, int sampleRate) {
    this.path = path;
    // Seven header bytes plus the largest payload; a sample larger than frameSize makes the copy
    // in writeSample throw.
    frameBuffer = new byte[frameSize + 7];
    sampleRateIndex = indexForSampleRate(sampleRate);
  }

  /**
   * The position in SAMPLE_RATES is the ADTS frequency index, e.g. 44100 gives 4 and 8000 gives
   * 11; any other rate throws.
   */
  private int indexForSampleRate(int sampleRate) {
    for (int i = 0; i < SAMPLE_RATES.length; ++i) {
      if (SAMPLE_RATES[i] == sampleRate) {
        return i;
      }
    }

    throw new IllegalArgumentException(String.format("Sample rate %s not supported", sampleRate));
  }

  /**
   * Start muxing.
   */
  public void start() throws IOException {
    Log.i("AACMuxer", "Writing file " + path);
    output = new FileOutputStream(path);
    writeHeader();
  }

  private void writeHeader() {
  }

  /**
   * Close the muxer resource.
   */
  public void close() throws IOException {
    if (output != null) {
      output.close();
    }
  }

  /**
   * Write a sample.
   */
  public void writeSample(int trackIndex, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo)
      throws IOException {
    // The ADTS frame length counts the header too, e.g. a 200-byte payload gives 207.
    int frameSize = bufferInfo.size + 7;
    writeAdtsHeader(frameBuffer, frameSize);
    encodedData.get(frameBuffer, 7, bufferInfo.size);
    output.write(frameBuffer, 0, frameSize);
  }

  /**
   * Write ADTS header.
   * @param packet Buffer
   * @param packetLen Size of buffer
   */
  private void writeAdtsHeader(byte[] packet, int packetLen) {
    packet[0] = (byte) 0xFF;        // 11111111                 = syncword
    packet[1] = (byte) 0xF9;        // 1111 1 00 1              = syncword, MPEG-2, layer 0, no CRC
    // With the defaults, profile 2, index 4 and one channel give 64 + 16 + 0 = 0x50; only the top
    // channel bit lands in this byte.
    packet[2] = (byte) (((profile - 1) << 6)
        + (sampleRateIndex << 2)
        + (channelConfig >> 2));
    // The 13-bit length is spread over three bytes: for 207, byte 3 gets 207 >> 11 = 0, byte 4
    // gets (207 & 0x7FF) >> 3 = 25, and byte 5 gets (207 & 7) << 5 = 224, plus 0x1F, giving 255.
    packet[3] = (byte) (((channelConfig & 3) << 6) + (packetLen >> 11));
    packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
    packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
    packet[6] = (byte) 0xFC;
  }
}
