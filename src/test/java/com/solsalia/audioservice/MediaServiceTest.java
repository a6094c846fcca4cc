package com.solsalia.audioservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import app.audio.recording.recorder.HighLevelRecorder;
import app.audio.recording.recorder.RawAudioRecorder;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.solsalia.audioservice.api.AudioSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

  /** The call the sender hands over as the "call" extra. */
  static class Call implements AudioSource {
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private SharedPreferences prefs;
  private ServiceController<MediaService> controller;

  @Before
  public void setUp() {
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    prefs.edit().putBoolean("record_calls", true).putBoolean("record_button", true)
        .putString("sample_rate", "8000").commit();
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
    controller = Robolectric.buildService(MediaService.class).create();
  }

  /** Waits for the service's executor, then runs what it posted to the main thread. */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(condition.getAsBoolean());
  }

  private MediaService send(String action) throws InterruptedException {
    Intent intent = new Intent(app, MediaService.class).setAction(action);
    if (action.endsWith("started")) {
      intent.putExtra("call", new Call());
    }
    controller.withIntent(intent).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  private Object recorderOf(MediaService service) {
    return ReflectionHelpers.getField(service.recorder, "recorder");
  }

  private List<View> overlays() {
    ShadowWindowManagerImpl manager = Shadow.extract(app.getSystemService(WindowManager.class));
    return manager.getViews();
  }

  @Test
  public void recordsACallFromStartedToStoppedAndExportsTheFile() throws Exception {
    prefs.edit().putString("recorder_method", "1").commit();
    MediaService service = send("recorderservice.call.started");
    await(service::isRecordingActive);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Recording", shadowOf(notification).getContentText().toString());
    assertEquals(1, overlays().size());
    ImageView button = overlays().get(0).findViewById(ViewIds.recordButton);
    await(() -> !button.isEnabled());
    assertEquals(DrawableIds.ic_overlay_recording, shadowOf(button.getDrawable()).getCreatedFromResId());
    RawAudioRecorder recorder = (RawAudioRecorder) recorderOf(service);
    for (int i = 0; i < 3; i++) {
      // What the platform does once per buffer of captured audio.
      recorder.onPeriodicNotification(null);
    }
    Thread.sleep(200);

    send("recorderservice.call.stoped");
    await(() -> shadowOf(service).isForegroundStopped());
    assertFalse(service.isRecordingActive());
    assertTrue(overlays().isEmpty());
    String path = new RecordingsManager(app, 1).getLatestInboxRecording().getFilePath();
    assertTrue(path.matches(".*/Recordings/Calls/\\d{8}-\\d{6}\\.wav"));
    byte[] wav = Files.readAllBytes(new File(path).toPath());
    assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
    assertTrue(wav.length > 44);
    ByteBuffer samples = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 44; i < wav.length; i += 2) {
      assertEquals(1000, samples.getShort(i));
    }
    controller.destroy();
  }

  /** Starts and stops one call; the recorder it used and the file the exporter got. */
  private String recordCall(Class<?> recorderClass) throws Exception {
    MediaService service = send("recorderservice.call.started");
    await(service::isRecordingActive);
    assertTrue(recorderClass.isInstance(recorderOf(service)));
    send("recorderservice.call.stoped");
    await(() -> shadowOf(service).isForegroundStopped());
    return new RecordingsManager(app, 1).getLatestInboxRecording().getFilePath();
  }

  @Test
  public void recorderMethodAndRecordButtonPreferences() throws Exception {
    ShadowMediaCodec.addEncoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(64000, 64000,
        (in, out) -> out.put(in)));
    prefs.edit().putString("audio_format", "1").commit();
    // Method 1 captures AMR itself, method 2 leaves AMR to the platform's MediaRecorder.
    prefs.edit().putString("recorder_method", "1").commit();
    assertTrue(recordCall(RawAudioRecorder.class).endsWith(".amr"));
    prefs.edit().putString("recorder_method", "2").commit();
    assertTrue(recordCall(HighLevelRecorder.class).endsWith(".amr"));

    // Without record_calls nothing records until the record button is tapped.
    prefs.edit().putBoolean("record_calls", false).commit();
    MediaService service = send("recorderservice.call.started");
    assertFalse(service.isRecordingActive());
    ImageView button = overlays().get(0).findViewById(ViewIds.recordButton);
    assertTrue(button.isEnabled());
    button.performClick();
    await(service::isRecordingActive);
    await(() -> !button.isEnabled());
    send("recorderservice.call.stoped");
    await(() -> shadowOf(service).isForegroundStopped());
    assertTrue(overlays().isEmpty());

    // With neither preference on, a call still brings the service to the foreground.
    prefs.edit().putBoolean("record_button", false).commit();
    send("recorderservice.call.started");
    assertFalse(shadowOf(service).isForegroundStopped());
    controller.destroy();
  }
}
