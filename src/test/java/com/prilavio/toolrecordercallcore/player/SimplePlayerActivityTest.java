package com.prilavio.toolrecordercallcore.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.SettingsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SimplePlayerActivityTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** Adds a recording row for a 3 s file and returns the intent the app starts for it. */
  private Intent playIntent(String playerImpl, String number) throws Exception {
    SettingsUtil.writeStringPref(app, "audio-player-impl", playerImpl);
    File file = new File(Environment.getExternalStorageDirectory(), "CallRecordings/call.m4a");
    file.getParentFile().mkdirs();
    file.createNewFile();
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
        new ShadowMediaPlayer.MediaInfo(3000, 0));
    RecordingsManager db = new RecordingsManager(app);
    db.reopenWritable();
    int id = db.addRecordingNow("", file.getPath(), number, 1, "");
    // The list row plays from its activity.
    Activity list = Robolectric.buildActivity(Activity.class).setup().get();
    SettingsUtil.playRecording(list, db.getRecording(id));
    db.closeDatabase();
    return shadowOf(list).getNextStartedActivity();
  }

  @Test
  public void playsTheRecordingTheListOpens() throws Exception {
    // The low-level player switched off, as the player preference writes it.
    Intent intent = playIntent("player-simple", "5551234");
    assertEquals(SimplePlayerActivity.class.getName(), intent.getComponent().getClassName());
    ActivityController<SimplePlayerActivity> controller =
        Robolectric.buildActivity(SimplePlayerActivity.class, intent).setup();
    SimplePlayerActivity activity = controller.get();
    int id = intent.getIntExtra("id", 0);

    // Plays, with the real duration shown and written back to the row, and the pause control.
    assertTrue(activity.mediaPlayer.isPlaying());
    assertEquals(R.drawable.ic_player_pause, shadowOf(activity.playButton.getDrawable()).getCreatedFromResId());
    assertEquals(SettingsUtil.formatDuration(3000),
        ((TextView) activity.findViewById(R.id.recordingDuration)).getText().toString());
    RecordingsManager db = new RecordingsManager(app);
    db.reopenWritable();
    assertEquals(3000, db.getRecording(id).getDuration());
    db.closeDatabase();
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    assertEquals("5551234", toolbar.getTitle().toString());

    // Progress reaches the seek bar from the refresh thread.
    ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    Thread.sleep(1200);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.seekBar.getProgress() > 0);

    // Pause, seek, play.
    activity.playButton.performClick();
    assertFalse(activity.mediaPlayer.isPlaying());
    activity.seekBar.setProgress(2000);
    activity.onStopTrackingTouch(activity.seekBar);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2000, activity.mediaPlayer.getCurrentPosition());
    activity.playButton.performClick();
    assertTrue(activity.mediaPlayer.isPlaying());

    // The external player gets the file through the FileProvider.
    toolbar.getMenu().performIdentifierAction(1, 0);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("com.prilavio.toolrecordercall.fileprovider", view.getData().getAuthority());

    // The comment item opens the comments page, whose edits are stored when the screen leaves.
    toolbar.getMenu().performIdentifierAction(2, 0);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, SimplePlayerActivity.viewPager.getCurrentItem());
    ((EditText) activity.findViewById(R.id.editTextCommentSubjectFragment)).setText("Subject");
    ((EditText) activity.findViewById(R.id.editTextCommentBodyFragment)).setText("Body");
    activity.onBackPressed();
    assertEquals(0, SimplePlayerActivity.viewPager.getCurrentItem());
    controller.pause().stop().destroy();
    db.reopenWritable();
    assertEquals("Subject", db.getCommentSubject(id));
    assertEquals("Body", db.getComment(id));
    db.closeDatabase();
  }

  @Test
  public void lowLevelPlayerBoostsThroughTheLoudnessDialog() throws Exception {
    Intent intent = playIntent("player-custom", "5551234");
    assertEquals(SimplePlayerActivityLowLevel.class.getName(), intent.getComponent().getClassName());
    // One block of four samples of 1000; the stand-in decoder holds it until released.
    File file = new File(intent.getStringExtra("filepath"));
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
        MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1),
        new byte[] {(byte) 0xE8, 0x03, (byte) 0xE8, 0x03, (byte) 0xE8, 0x03, (byte) 0xE8, 0x03});
    CountDownLatch decode = new CountDownLatch(1);
    ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 1024,
        (in, out) -> {
          try {
            decode.await(10, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
          out.put(in);
        }));
    ByteArrayOutputStream played = new ByteArrayOutputStream();
    ShadowAudioTrack.OnAudioDataWrittenListener speaker =
        (AudioTrack track, byte[] data, AudioFormat f) -> played.write(data, 0, data.length);
    ShadowAudioTrack.addAudioDataListener(speaker);
    SettingsUtil.setMode(0);

    ActivityController<SimplePlayerActivityLowLevel> controller =
        Robolectric.buildActivity(SimplePlayerActivityLowLevel.class, intent).setup();
    SimplePlayerActivityLowLevel activity = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.mediaPlayer.isCustomDecoder());
    assertTrue(activity.mediaPlayer.isPlaying());
    Toolbar toolbar = activity.findViewById(R.id.toolbar);

    // The loudness item opens the dialog; its seek bar and volume keys set the gain.
    toolbar.getMenu().performIdentifierAction(3, 0);
    shadowOf(Looper.getMainLooper()).idle();
    LoudnessDialogFragment dialog = loudnessDialog(activity);
    dialog.seekBar.setProgress(7);
    // One press, down and up, is one step.
    dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
    assertEquals(6, dialog.seekBar.getProgress());
    dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(6, SettingsUtil.getMode());

    // Volume up at maximum while playing opens it again instead of changing the volume.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(loudnessDialog(activity).isAdded());

    // The held block reaches the speaker 6 dB louder: 1000 becomes 1996 (0x07CC).
    decode.countDown();
    for (int i = 0; i < 100 && played.size() < 8; i++) {
      Thread.sleep(50);
    }
    ShadowAudioTrack.removeAudioDataListener(speaker);
    assertArrayEquals(new byte[] {(byte) 0xCC, 0x07, (byte) 0xCC, 0x07, (byte) 0xCC, 0x07, (byte) 0xCC, 0x07},
        played.toByteArray());

    // A headset resets the boost and hides the item.
    Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1);
    app.sendBroadcast(plug);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, SettingsUtil.getMode());
    assertFalse(toolbar.getMenu().findItem(3).isVisible());
    controller.pause().stop().destroy();
  }

  private static LoudnessDialogFragment loudnessDialog(SimplePlayerActivity activity) {
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f instanceof LoudnessDialogFragment) {
        return (LoudnessDialogFragment) f;
      }
    }
    return null;
  }
}
