package app.audio.recording.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecorderFactoryTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** Settings as a caller hands them in: 16-bit mono, raw capture for every type but "amr". */
  static class Settings implements RecorderSettings {
    int sampleRate = 8000;
    int compressedSampleRate = 16000;
    int gain = 6;

    public int getSampleRate() { return sampleRate; }
    public int getCompressedSampleRate() { return compressedSampleRate; }
    public int getBitRateKbps() { return 64; }
    public int getAudioSource() { return MediaRecorder.AudioSource.MIC; }
    public int getAudioFormat() { return AudioFormat.ENCODING_PCM_16BIT; }
    public int getChannelConfig() { return AudioFormat.CHANNEL_IN_MONO; }
    public int getGainLevel() { return gain; }
    public boolean isLowLevelRecordingNeeded(String fileType) { return !fileType.equals("amr"); }
  }

  private final Settings settings = new Settings();

  @Before
  public void feedMicrophone() {
    // Every sample the microphone gives is 1000.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        for (int i = offset; i + 1 < offset + size; i += 2) {
          data[i] = (byte) 0xE8;
          data[i + 1] = 0x03;
        }
        return size;
      }
    });
    // A stand-in encoder: each input buffer gives one output buffer of its first 100 bytes.
    ShadowMediaCodec.CodecConfig encoder = new ShadowMediaCodec.CodecConfig(64000, 64000,
        (in, out) -> {
          byte[] chunk = new byte[Math.min(100, in.remaining())];
          in.get(chunk);
          out.put(chunk);
        });
    ShadowMediaCodec.addEncoder("audio/mp4a-latm", encoder);
    ShadowMediaCodec.addEncoder("audio/3gpp", encoder);
  }

  private RawAudioRecorder recorder;

  private byte[] record(String type, int frames) throws Exception {
    AudioRecorder2 recorder = new RecorderFactory(RuntimeEnvironment.getApplication(), settings)
        .createRecorder(type);
    assertTrue(recorder instanceof RawAudioRecorder);
    this.recorder = (RawAudioRecorder) recorder;
    File file = new File(folder.getRoot(), "call." + type);
    assertTrue(recorder.start(file.getPath()));
    for (int i = 0; i < frames; i++) {
      // What the platform does once per buffer of captured audio.
      ((RawAudioRecorder) recorder).onPeriodicNotification(null);
    }
    Thread.sleep(200);
    recorder.stop();
    return Files.readAllBytes(file.toPath());
  }

  @Test
  public void wavRecordingHoldsTheCapturedPcmWithGain() throws Exception {
    byte[] wav = record("wav", 3);

    ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
    assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
    assertEquals(wav.length - 8, header.getInt(4));
    assertEquals(1, header.getShort(20));
    assertEquals(1, header.getShort(22));
    assertEquals(8000, header.getInt(24));
    assertEquals(16000, header.getInt(28));
    assertEquals(16, header.getShort(34));
    assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
    int dataSize = header.getInt(40);
    assertEquals(wav.length - 44, dataSize);
    // Three buffers, one a notification.
    assertEquals(3 * recorder.buffer.length, dataSize);
    for (int i = 44; i < wav.length; i += 2) {
      // 1000 raised by 6 dB.
      assertEquals(1996, header.getShort(i));
    }
  }

  @Test
  public void encodedTypesWriteTheirContainers() throws Exception {
    byte[] aac = record("aac", 3);
    assertTrue(aac.length > 7);
    assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xF9}, Arrays.copyOfRange(aac, 0, 2));

    byte[] amr = record("3gp", 3);
    assertArrayEquals("#!AMR\n".getBytes("US-ASCII"), Arrays.copyOfRange(amr, 0, 6));
    assertTrue(amr.length > 6);

    assertTrue(record("m4a", 3).length > 0);
  }

  @Test
  public void rateThatCannotBeBuiltFallsBackToALowerOne() {
    settings.compressedSampleRate = 45000;
    RawAudioRecorder recorder = (RawAudioRecorder) new RecorderFactory(
        RuntimeEnvironment.getApplication(), settings).createRecorder("m4a");
    assertEquals(44100, recorder.getAudioRecord().getSampleRate());
  }

  @Test
  public void mediaRecorderPathForTypesThatNeedNoRawCapture() throws Exception {
    RecorderFactory factory = new RecorderFactory(RuntimeEnvironment.getApplication(), settings);
    AudioRecorder2 recorder = factory.createRecorder("amr");
    assertTrue(recorder instanceof HighLevelRecorder);
    assertTrue(recorder.start(new File(folder.getRoot(), "call.amr").getPath()));
    recorder.stop();

    settings.compressedSampleRate = 44100;
    assertNull(new RecorderFactory(RuntimeEnvironment.getApplication(), new Settings() {
      @Override
      public boolean isLowLevelRecordingNeeded(String fileType) { return false; }
    }).createRecorder("3gp"));
  }
}
