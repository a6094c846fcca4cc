package com.prilavio.toolrecordercallcore.builtin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.prilavio.toolrecordercall.CallRecorderService;
import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.RecordingNotification;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.UtilsIntentService;
import com.prilavio.toolrecordercallcore.cloud.SyncService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BuiltInRecorderTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<CallRecorderService> service;

  private void phoneState(String state, String number) throws Exception {
    Intent broadcast = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    broadcast.putExtra(TelephonyManager.EXTRA_STATE, state);
    broadcast.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    app.sendBroadcast(broadcast);
    shadowOf(Looper.getMainLooper()).idle();
    Intent start = shadowOf(app).getNextStartedService();
    if (start == null) {
      return; // a repeat of the last state
    }
    if (service == null) {
      service = Robolectric.buildService(CallRecorderService.class, start).create();
    }
    service.withIntent(start).startCommand(0, 1);
    for (int i = 0; i < 30; i++) {
      Thread.sleep(30);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void phoneRecordingIsImportedAfterTheCallThenCopiedIntoTheAppFolder() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CALL_LOG);
    ReflectionHelpers.setStaticField(RecordingNotification.class, "instance", null);
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(BuiltInRecorder.class, "instance", null);
    // A phone whose maker has a built-in call recorder; the name as the code keeps it.
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER",
        SettingsUtil.rot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7));
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("user_agree_to_terms", true)
        .putInt("recording_mode", 2)
        .putString("recording_path", folder.getRoot().getPath())
        .putInt("delay_call_in", 0)
        .commit();

    phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550005");
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5550005");
    // The phone's recorder writes its file during the call.
    File phoneFile = new File(BuiltInRecorder.getInstance(app).getDirectory(), "call.m4a");
    assertEquals(new File(Environment.getExternalStorageDirectory(), "Call"), phoneFile.getParentFile());
    phoneFile.getParentFile().mkdirs();
    byte[] audio = {1, 2, 3, 4};
    Files.write(phoneFile.toPath(), audio);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(phoneFile.getPath())),
        new ShadowMediaPlayer.MediaInfo(2000, 0));
    // Android sends the change twice, with and without the number, in either order.
    phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5550005");

    RecordingsManager db = new RecordingsManager(app, 1);
    RecordingEntry imported = db.getLatestInboxRecording();
    assertEquals(phoneFile.getPath(), imported.getFilePath());
    assertEquals("5550005", imported.getPhoneNumber());
    assertEquals(2000, imported.getDuration());
    assertTrue(imported.isOutgoing());

    // Saving it (as the list does) hands it to the sync service, which copies it into the app's
    // folder.
    UtilsIntentService.saveRecordingToDatabase(app, db, imported.getRecordingId());
    Intent sync = shadowOf(app).getNextStartedService();
    assertEquals(12, sync.getIntExtra("action", 0));
    Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
    RecordingEntry saved = null;
    for (int i = 0; i < 100 && (saved == null || saved.getFilePath().equals(phoneFile.getPath())); i++) {
      Thread.sleep(20);
      db.reopenWritable();
      saved = db.getRecording(imported.getRecordingId());
    }
    File copy = new File(saved.getFilePath());
    assertEquals(folder.getRoot(), copy.getParentFile().getParentFile());
    assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
    assertTrue(phoneFile.exists());
    assertEquals(11, saved.getKind());
  }
}
