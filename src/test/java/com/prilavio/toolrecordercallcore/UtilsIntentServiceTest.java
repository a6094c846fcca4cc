package com.prilavio.toolrecordercallcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsIntentServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    FakeContactsProvider.install();
    FakeContactsProvider.add(7, "Alice", "lk-alice", "5551234");
  }

  private void handle(Intent intent) {
    Robolectric.buildIntentService(UtilsIntentService.class, intent).create().handleIntent();
  }

  private Intent action(int action) {
    return new Intent(app, UtilsIntentService.class).putExtra("action", action);
  }

  @Test
  public void appStartUpgradesContactListKeys() {
    // A list row from before contact keys: only the contact id.
    RecordingsManager db = new RecordingsManager(app, 1);
    db.getDatabase().execSQL("INSERT INTO contacts_to_ignore(contact_id) VALUES(?)", new Object[] { 7 });
    db.closeDatabase();

    // At start the application asks for the upgrade while its flags are not set.
    PreferenceManager.getDefaultSharedPreferences(app).edit().remove("db-upgrade-contacts-to-ignore-flag")
        .remove("db-upgrade-contacts-to-record-flag").remove("db-upgrade-contacts-to-auto-save-flag").commit();
    new CallRecorderAppHelper().initApp(app);
    Intent started = shadowOf(app).getNextStartedService();
    while (started != null && started.getIntExtra("action", 0) != 8) started = shadowOf(app).getNextStartedService();
    assertNotNull(started);
    assertEquals(UtilsIntentService.class.getName(), started.getComponent().getClassName());
    handle(started);

    db = new RecordingsManager(app, 1);
    assertEquals(1, db.getContactMap("contacts_to_ignore").size());
    db.closeDatabase();
    assertTrue(SettingsUtil.readBooleanPref(app, "db-upgrade-contacts-to-ignore-flag", false));
    assertTrue(SettingsUtil.readBooleanPref(app, "db-upgrade-contacts-to-auto-save-flag", false));
  }

  @Test
  public void saveVoiceNoteAndDurations() {
    int id = RecordingListTest.addRecording(app, "5551234", "", 1000, 0, -1);

    // 9: the voice note becomes the subject; with the exit mode "save" the recording is saved too.
    Intent voice = action(9).putExtra("id", id);
    Bundle reply = new Bundle();
    reply.putCharSequence("extra_voice_note", "call the bank");
    RemoteInput.addResultsToIntent(new RemoteInput[] { new RemoteInput.Builder("extra_voice_note").build() }, voice, reply);
    handle(voice);
    RecordingsManager db = new RecordingsManager(app, 1);
    assertEquals("call the bank", db.getCommentSubject(id));
    assertEquals(0, db.getRecording(id).getStatus());
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("save_on_comment_edit_exit", "1").commit();
    handle(voice);
    assertEquals(1, db.getRecording(id).getStatus());

    // 5: save from the notification (as the notification sends it).
    int other = RecordingListTest.addRecording(app, "5550000", "", 2000, 0, -1);
    handle(action(5).putExtra("rec-id", other));
    assertEquals(1, db.getRecording(other).getStatus());

    // 10: a missing duration is filled from the old text column, then the lists are told to reload.
    db.reopenWritable();
    db.getDatabase().execSQL("UPDATE recordings SET Duration=? WHERE Id=?", new Object[] { "0:01:05", other });
    db.closeDatabase();
    List<String> broadcasts = new ArrayList<>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent.getAction());
      }
    }, new IntentFilter("com.solsalia.broadcast.refresh_recording_list"));
    handle(action(10));
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    db.reopenReadable();
    assertEquals(65000, db.getRecording(other).getDuration());
    assertEquals(-1, db.getRecording(id).getDuration());
    db.closeDatabase();
    assertEquals(1, broadcasts.size());
  }
}
