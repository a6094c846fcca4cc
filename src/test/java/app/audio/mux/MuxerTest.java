package app.audio.mux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.MediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MuxerTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private static MediaCodec.BufferInfo info(int size) {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    info.set(0, size, 0, 0);
    return info;
  }

  @Test
  public void aacMuxerWritesAdtsHeaderBeforeEachFrame() throws Exception {
    File file = folder.newFile("a.aac");
    AacMuxer muxer = new AacMuxer(file.getPath(), 2048, 16000);
    muxer.start();
    byte[] frame = new byte[364];
    Arrays.fill(frame, (byte) 7);
    muxer.writeSample(0, ByteBuffer.wrap(frame), info(frame.length));
    muxer.writeSample(0, ByteBuffer.wrap(frame), info(frame.length));
    muxer.close();

    byte[] bytes = Files.readAllBytes(file.toPath());
    assertEquals(2 * 371, bytes.length);
    // AAC LC, sampling index 8 (16000 Hz), one channel, frame length 371 with the header.
    byte[] header = {(byte) 0xFF, (byte) 0xF9, (byte) 0x60, (byte) 0x40, (byte) 0x2E, (byte) 0x7F,
        (byte) 0xFC};
    assertArrayEquals(header, Arrays.copyOfRange(bytes, 0, 7));
    assertArrayEquals(header, Arrays.copyOfRange(bytes, 371, 378));
    assertEquals(7, bytes[7]);
  }

  @Test(expected = IllegalArgumentException.class)
  public void aacMuxerRejectsRateWithoutAdtsIndex() {
    new AacMuxer("unused.aac", 2048, 44000);
  }

  @Test
  public void amrMuxerWritesMagicThenRawFrames() throws Exception {
    File file = folder.newFile("a.amr");
    AmrMuxer muxer = new AmrMuxer(file.getPath());
    muxer.start();
    muxer.writeSample(0, ByteBuffer.wrap(new byte[] {1, 2, 3}), info(3));
    muxer.close();

    assertArrayEquals(new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3},
        Files.readAllBytes(file.toPath()));
  }
}
