package app.audio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerFactoryTest {

  private static final String PATH = "/sdcard/CallRecordings/call.m4a";

  private PlayerEngine createPlayer(String impl) {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("audio-player-impl", impl).commit();
    return new PlayerFactory(RuntimeEnvironment.getApplication()).createPlayer();
  }

  @Test
  public void simplePlayerPlaysThroughMediaPlayer() throws Exception {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH),
        new ShadowMediaPlayer.MediaInfo(3000, 0));
    PlayerEngine player = createPlayer("player-simple");
    assertTrue(player instanceof SimplePlayer);
    boolean[] completed = {false};
    player.setOnCompletionListener(mp -> completed[0] = true);
    player.setDataSource(PATH);
    assertTrue(player.prepare());
    assertEquals(3000, player.getDuration());
    player.start();
    assertTrue(player.isPlaying());
    player.seekTo(1000);
    ShadowLooper.idleMainLooper();
    assertEquals(1000, player.getCurrentPosition());
    ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
    assertTrue(completed[0]);
    assertFalse(player.isPlaying());
  }

  @Test
  public void customPlayerDecodesToTheAudioTrackWithItsGain() throws Exception {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH),
        new ShadowMediaPlayer.MediaInfo(3000, 0));
    MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1);
    // Four samples of 1000, little-endian; the stand-in decoder passes them through.
    byte[] pcm = {(byte) 0xE8, 0x03, (byte) 0xE8, 0x03, (byte) 0xE8, 0x03, (byte) 0xE8, 0x03};
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(PATH), format, pcm);
    ShadowMediaCodec.addDecoder("audio/mp4a-latm",
        new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
    ByteArrayOutputStream played = new ByteArrayOutputStream();
    ShadowAudioTrack.OnAudioDataWrittenListener speaker =
        (AudioTrack track, byte[] data, android.media.AudioFormat f) -> played.write(data, 0, data.length);
    ShadowAudioTrack.addAudioDataListener(speaker);

    PlayerEngine player = createPlayer("player-custom");
    assertTrue(player instanceof CustomPlayer);
    CountDownLatch completed = new CountDownLatch(1);
    player.setOnCompletionListener(mp -> completed.countDown());
    player.setDataSource(PATH);
    assertEquals(3000, player.getDuration());
    assertTrue(player.prepare());
    player.setGainLevel(6);
    player.start();
    assertTrue(completed.await(10, TimeUnit.SECONDS));
    player.stop();
    player.release();
    ShadowAudioTrack.removeAudioDataListener(speaker);

    // 1000 raised by 6 dB is 1996 (0x07CC).
    byte[] louder = {(byte) 0xCC, 0x07, (byte) 0xCC, 0x07, (byte) 0xCC, 0x07, (byte) 0xCC, 0x07};
    assertArrayEquals(louder, played.toByteArray());
  }
}
