package com.prilavio.toolrecordercallcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.audio.recording.recorder.RawAudioRecorder;

import com.prilavio.toolrecordercall.CallRecorderService;
import com.prilavio.toolrecordercall.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderServiceTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Application app;
  private SharedPreferences prefs;
  private ServiceController<CallRecorderService> service;
  private int callState = TelephonyManager.CALL_STATE_IDLE;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CALL_LOG);
    // Process-wide state the app keeps in statics, as a fresh process has it.
    ReflectionHelpers.setStaticField(RecordingNotification.class, "instance", null);
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    for (String cached : new String[] {"cachedServiceRun", "cachedServiceRunLastState", "cachedBlockRecording"}) {
      ReflectionHelpers.setStaticField(AppConfig.class, cached, null);
    }
    PhoneStateBroadcastReceiver.lastState = TelephonyManager.CALL_STATE_IDLE;
    RecorderService.callState = TelephonyManager.CALL_STATE_IDLE;
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    prefs.edit()
        .putBoolean("user_agree_to_terms", true)
        .putString("recording_path", folder.getRoot().getPath())
        .putString("file_type", "2")
        .putString("audio_source", "1")
        .putInt("delay_call_in", 0)
        .putInt("delay_call_out", 0)
        .commit();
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
  }

  /** The telephony broadcast, then the service start the app's receiver asked for. */
  private void phoneState(String state, String number) throws Exception {
    Intent broadcast = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    broadcast.putExtra(TelephonyManager.EXTRA_STATE, state);
    broadcast.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    callState = TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK
        : TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? TelephonyManager.CALL_STATE_RINGING
        : TelephonyManager.CALL_STATE_IDLE;
    broadcast(broadcast);
  }

  private void broadcast(Intent broadcast) throws Exception {
    app.sendBroadcast(broadcast);
    shadowOf(Looper.getMainLooper()).idle();
    Intent start = shadowOf(app).getNextStartedService();
    assertNotNull(start);
    if (service == null) {
      service = Robolectric.buildService(CallRecorderService.class, start).create();
    } else {
      service.withIntent(start);
    }
    // The phone's call state, as the service reads it.
    shadowOf(service.get().getSystemService(TelephonyManager.class)).setCallState(callState);
    service.startCommand(0, 1);
    settle();
  }

  /** Lets the service's worker thread and its hand-offs to the main thread run. */
  private void settle() throws Exception {
    for (int i = 0; i < 10; i++) {
      Thread.sleep(30);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The running services the platform would list while the service runs. */
  private void serviceIsRunning() {
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = new ComponentName(app, CallRecorderService.class);
    shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
  }

  /** Waits for the recorder thread, then delivers the platform's periodic capture notifications. */
  private AudioRecorder2 captureAudio(int buffers) throws Exception {
    AudioRecorder2 recorder = ((RecorderService) service.get()).audioRecorder;
    assertNotNull(recorder);
    for (int i = 0; i < 100 && recorder.voiceRecorder == null; i++) {
      Thread.sleep(20);
    }
    for (int i = 0; i < buffers; i++) {
      ((RawAudioRecorder) recorder.voiceRecorder).onPeriodicNotification(null);
    }
    Thread.sleep(200);
    return recorder;
  }

  @Test
  public void callIsRecordedFromPhoneStateToFileAndDatabase() throws Exception {
    prefs.edit().putBoolean("immediate_action", true).commit();
    serviceIsRunning();
    phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
    AudioRecorder2 recorder = captureAudio(3);
    String path = recorder.filePath;
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)),
        new ShadowMediaPlayer.MediaInfo(3000, 0));

    phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

    byte[] wav = Files.readAllBytes(new File(path).toPath());
    // In the day's folder under the recording folder.
    assertEquals(folder.getRoot(), new File(path).getParentFile().getParentFile());
    assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
    assertTrue(wav.length > 44);
    ByteBuffer samples = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 44; i < wav.length; i += 2) {
      assertEquals(1000, samples.getShort(i));
    }
    RecordingsManager db = new RecordingsManager(app, 1);
    RecordingEntry row = db.getLatestInboxRecording();
    assertEquals(path, row.getFilePath());
    assertEquals("5551234", row.getPhoneNumber());
    assertEquals(0, row.getIndex());
    assertEquals(3000, row.getDuration());
    Notification newCall = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1235);
    assertEquals(app.getString(R.string.new_call_recorded), shadowOf(newCall).getContentTitle());
    Intent details = shadowOf(app).getNextStartedActivity();
    assertEquals(RecordingDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals(row.getRecordingId(), details.getIntExtra("id", 0));
    assertTrue(details.getBooleanExtra("count_down", false));
  }

  /** One call from ringing to idle; whether the service recorded it. */
  private boolean recordsCall(String number) throws Exception {
    phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
    boolean recorded = ((RecorderService) service.get()).audioRecorder != null;
    if (recorded) {
      captureAudio(1);
    }
    phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    return recorded;
  }

  private void changeSetting(String key, Object value) throws Exception {
    if (value instanceof Boolean) {
      prefs.edit().putBoolean(key, (Boolean) value).commit();
    } else {
      prefs.edit().putString(key, (String) value).commit();
    }
    RecordingModeConfig.sendSettingsUpdate(app);
    settle();
  }

  @Test
  public void serviceDecidesWhichCallsToRecord() throws Exception {
    assertTrue(recordsCall("5550001"));

    AppConfig.setServiceRun(app, false);
    assertFalse(recordsCall("5550001"));
    AppConfig.setServiceRun(app, true);

    changeSetting("user_agree_to_terms", false);
    assertFalse(recordsCall("5550001"));
    changeSetting("user_agree_to_terms", true);

    // Only the record list: an unknown number is skipped; unknown numbers or the list: recorded.
    changeSetting("default_mode", "1");
    assertFalse(recordsCall("5550001"));
    changeSetting("default_mode", "2");
    assertTrue(recordsCall("5550001"));
    changeSetting("default_mode", "0");

    // Outgoing: the number comes with NEW_OUTGOING_CALL, the off-hook state without it.
    broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550009"));
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    assertTrue(isRecording());
    captureAudio(1);
    phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    RecordingEntry outgoing = new RecordingsManager(app, 1).getLatestInboxRecording();
    assertEquals("5550009", outgoing.getPhoneNumber());
    assertEquals(1, outgoing.getIndex());

    // Bluetooth audio blocks recording unless the Bluetooth switch is on.
    AudioManager audio = app.getSystemService(AudioManager.class);
    audio.setBluetoothA2dpOn(true);
    assertFalse(recordsCall("5550001"));
    assertTrue(prefs.getBoolean("last-bluetooth-detected", false));
    changeSetting("bluetooth_switch", true);
    assertTrue(recordsCall("5550001"));
    audio.setBluetoothA2dpOn(false);

    // The other edition installed after its marker was written: this one stands aside.
    PackageInfo pro = new PackageInfo();
    pro.packageName = AppConfig.getEnvironment().getProPackageName();
    pro.firstInstallTime = 0;
    shadowOf(app.getPackageManager()).installPackage(pro);
    File marker = new File(Environment.getExternalStorageDirectory(), ".appliqato/.callrecorder/proinstalled.txt");
    marker.getParentFile().mkdirs();
    marker.createNewFile();
    assertFalse(recordsCall("5550001"));
  }

  @Test
  public void recordAndIgnoreListsDecideForKnownContacts() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    FakeContactsProvider.install();
    FakeContactsProvider.add(7, "Listed", "key7", "5550007");
    FakeContactsProvider.add(8, "Unlisted", "key8", "5550008");
    // As the contact-list screens add a picked contact.
    AutosaveChooser.create(app, "contacts_to_record", new RecordingsManager(app)).addLookupKey("key7");
    AutosaveChooser.create(app, "contacts_to_ignore", new RecordingsManager(app)).addLookupKey("key8");

    // Record none but the record list.
    prefs.edit().putString("default_mode", "1").commit();
    assertTrue(recordsCall("5550007"));
    assertFalse(recordsCall("5550008"));
    // Record all but the ignore list.
    changeSetting("default_mode", "0");
    assertFalse(recordsCall("5550008"));
    assertTrue(recordsCall("5550007"));
    // Unknown numbers or the record list: a known contact off the list is skipped.
    changeSetting("default_mode", "2");
    assertFalse(recordsCall("5550008"));
    assertTrue(recordsCall("5550007"));
  }

  private boolean isRecording() {
    return ((RecorderService) service.get()).audioRecorder != null;
  }

  @Test
  public void eachManualControlTogglesTheRecording() throws Exception {
    // Only listed numbers are recorded automatically; the floating button is shown during calls.
    prefs.edit().putString("default_mode", "1").putBoolean("overlay_controls_ui", true).commit();
    phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550002");
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5550002");
    assertFalse(isRecording());

    View overlay = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class)))
        .getViews().get(0);
    overlay.findViewById(R.id.recordButton).performClick();
    settle();
    assertTrue(isRecording());
    captureAudio(1);

    // The status notification's Record action.
    Intent action = new Intent(app, UtilsIntentService.class).putExtra("action", 6);
    Robolectric.buildService(UtilsIntentService.class, action).create().startCommand(0, 1);
    settle();
    assertFalse(isRecording());

    ManualRecordingDialog.getInstance().onRecordingStarted(app);
    ManualRecordingDialog.recordButton.performClick();
    settle();
    assertTrue(isRecording());
    captureAudio(1);

    ManualRecordingDialog.sendStartStopRecordingIntent(app);
    settle();
    assertFalse(isRecording());
    // Shake to record is behind the unlock in this edition: no shake listener.
    assertNull(((RecorderService) service.get()).sensorHelper);
    phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
  }

  /** What the running-in-background setting sends when it changes. */
  private void backgroundSetting(boolean on) throws Exception {
    prefs.edit().putBoolean("run_in_the_background", on).commit();
    Intent update = new Intent(app, AppConfig.getServiceClass(app));
    update.setAction("solsalia.callrecorder.custom.intent.FOREGROUND_UPDATE");
    if (service == null) {
      service = Robolectric.buildService(CallRecorderService.class, update).create();
    }
    service.withIntent(update).startCommand(0, 1);
  }

  @Test
  public void notificationsFollowTheServiceAndTheCall() throws Exception {
    serviceIsRunning();
    backgroundSetting(false);
    ShadowService foreground = shadowOf(service.get());
    assertNull(foreground.getLastForegroundNotification());
    backgroundSetting(true);
    Notification ready = foreground.getLastForegroundNotification();
    assertEquals(app.getString(R.string.ready_to_record_your_calls), shadowOf(ready).getContentText());
    assertEquals("ChannelRecording", ready.getChannelId());

    phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550003");
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5550003");
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    Notification status = shadowOf(notifications).getNotification(1234);
    assertEquals(app.getString(R.string.recording), shadowOf(status).getContentText());
    captureAudio(1);
    phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

    Notification newCall = shadowOf(notifications).getNotification(1235);
    assertEquals("ChannelNewCall", newCall.getChannelId());
    assertNotNull(notifications.getNotificationChannel("ChannelNewCall"));
    // Add notes, and the voice note for watches; no save action in this edition.
    assertEquals(1, newCall.actions.length);
    assertEquals(app.getString(R.string.add_notes), newCall.actions[0].title);
    Intent notes = shadowOf(newCall.actions[0].actionIntent).getSavedIntent();
    assertEquals(CommentsActivity.class.getName(), notes.getComponent().getClassName());
    int id = new RecordingsManager(app, 1).getLatestInboxRecording().getRecordingId();
    assertEquals(id, notes.getIntExtra("id", 0));
    Notification.Action voiceNote = new Notification.WearableExtender(newCall).getActions().get(0);
    assertEquals("extra_voice_note", voiceNote.getRemoteInputs()[0].getResultKey());
    assertEquals(9, shadowOf(voiceNote.actionIntent).getSavedIntent().getIntExtra("action", 0));
    assertEquals(1, new Notification.WearableExtender(newCall).getActions().size());

    backgroundSetting(false);
    assertTrue(foreground.isForegroundStopped());
  }

  private List<View> overlays() {
    return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
  }

  @Test
  public void callerAlertShowsDuringTheCallAndClosesAtItsEnd() throws Exception {
    RecordingsManager db = new RecordingsManager(app, 1);
    db.getAlerts().insertContact("5550004", 1, "Caller to avoid");
    db.closeDatabase();
    // Android 9+ sends each state twice; the copy without the number may come first.
    phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
    Intent repeat = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    repeat.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
    repeat.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550004");
    app.sendBroadcast(repeat);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    View alert = overlays().get(0);
    assertEquals("Caller to avoid", ((TextView) alert.findViewById(R.id.callerTextView)).getText().toString());
    assertEquals(app.getString(R.string.spam), ((TextView) alert.findViewById(R.id.title_view)).getText().toString());
    captureAudio(1);

    // Stopping the recording during the call keeps the alert.
    ManualRecordingDialog.sendStartStopRecordingIntent(app);
    settle();
    assertFalse(isRecording());
    assertTrue(overlays().contains(alert));

    phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    assertFalse(overlays().contains(alert));
  }
}
