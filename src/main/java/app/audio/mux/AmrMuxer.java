/*
 * Writes an AMR file: start opens the path and writes a fixed six-byte header, each writeSample
 * appends one encoded frame unchanged, and close releases the stream.
 */
package app.audio.mux;

import android.media.MediaCodec;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes AMR frames to a file.
 */
public class AmrMuxer {
  private String path;
  private byte[] chunk = new byte[1024];
  private FileOutputStream output;
  private byte[] header = new byte[]{0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A};

  /**
   * Create a muxer.
   */
  public AmrMuxer(String outPath) {
    path = outPath;
  }

  private void writeHeader() throws IOException {
    output.write(header);
  }

  /**
   * Close the resources.
   */
  public void close() throws IOException {
    if (output != null) {
      output.close();
    }
  }

  /**
   * Start recording.
   */
  public void start() throws IOException {
    Log.i("AMRMuxer", "Writing file " + path);
    output = new FileOutputStream(path);
    writeHeader();
  }

  /**
   * Write a sample.
   */
  public void writeSample(int trackIndex, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo)
      throws IOException {
    // Frames pass through the reused 1024-byte chunk, so ByteBuffer.get throws for a larger frame;
    // start must already have opened output.
    encodedData.get(chunk, 0, bufferInfo.size);
    output.write(chunk, 0, bufferInfo.size);
  }
}
