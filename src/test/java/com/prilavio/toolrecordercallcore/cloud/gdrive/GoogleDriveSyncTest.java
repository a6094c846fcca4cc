package com.prilavio.toolrecordercallcore.cloud.gdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

import cloudstub.DriveLocalServer;

import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.UtilsIntentService;
import com.prilavio.toolrecordercallcore.preferences.MainPreferencesActivity;
import com.prilavio.toolrecordercallcore.cloud.CloudListSerializer;
import com.prilavio.toolrecordercallcore.cloud.CloudServiceManager;
import com.prilavio.toolrecordercallcore.cloud.CloudSettingsActivity;
import com.prilavio.toolrecordercallcore.cloud.CloudUtils;
import com.prilavio.toolrecordercallcore.cloud.SyncService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSyncTest {
  private static final String TOKEN = "drive-token";
  private static final Account ACCOUNT = new Account("someone@example.com", "com.google");

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Application app;
  private SharedPreferences prefs;
  private DriveLocalServer server;
  private File recordings;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    server = DriveLocalServer.start(TOKEN);
    recordings = tmp.newFolder("CallRecordings");
    prefs.edit().putString(GoogleDriveService.ROOT_URL_KEY, server.getRootUrl())
        .putString("recording_path", recordings.getPath()).commit();
    // The account on the device, and the token its authenticator gives for Drive.
    AccountManager accounts = AccountManager.get(app);
    shadowOf(accounts).addAccount(ACCOUNT);
    accounts.setAuthToken(ACCOUNT, GoogleDriveService.SCOPE, TOKEN);
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    // The app caches these settings across the process; start each test from their defaults.
    AppConfig.setLastSyncTime(app, null);
    AppConfig.setUpdateAllRequired(app, false);
    new CloudServiceManager(app).setServiceType(-1);
    prefs.edit().remove("cloud-service-type").commit();
    new GoogleDriveService(app).clearCache();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /** Runs the SyncService start the app sent last and waits for its finished broadcast. */
  private void runStartedSync() throws InterruptedException {
    final int[] finished = {0};
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) { finished[0]++; }
    };
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.solsalia.broadcast.sync.finished"));
    Intent start = shadowOf(app).getNextStartedService();
    ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, start).create();
    controller.startCommand(0, 1);
    for (int i = 0; i < 200 && finished[0] == 0; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    controller.destroy();
    assertEquals(1, finished[0]);
  }

  private RecordingEntry recording(int id) {
    RecordingsManager db = new RecordingsManager(app);
    db.reopenReadable();
    RecordingEntry entry = db.getRecording(id);
    db.closeDatabase();
    return entry;
  }

  /** A recording in its date folder, as the recorder files them; returns its id. */
  private int addRecording(String name, long date) throws Exception {
    String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(date));
    File file = new File(recordings, day + "/" + name + ".amr");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("audio of " + name).getBytes("UTF-8"));
    RecordingsManager db = new RecordingsManager(app);
    db.reopenWritable();
    int id = db.addRecordingWithDate(name, file.getPath(), "5550" + name.length(), 1, name, 0, new Date(date), 0, 0);
    db.closeDatabase();
    return id;
  }

  private RecordingEntry saveAndSync(int id) throws InterruptedException {
    UtilsIntentService.saveRecordingToDatabase(app, null, id);
    runStartedSync();
    return recording(id);
  }

  /** Removes the recording from this device only, and syncs in full from the cloud. */
  private RecordingEntry restoreFromCloud(RecordingEntry entry) throws Exception {
    RecordingsManager db = new RecordingsManager(app);
    db.reopenWritable();
    db.removeRecording(entry);
    db.closeDatabase();
    AppConfig.setLastSyncTime(app, null);
    SyncService.startSync(app, 1);
    runStartedSync();
    db.reopenReadable();
    List<RecordingEntry> saved = db.getSavedRecordings();
    db.closeDatabase();
    assertEquals(1, saved.size());
    RecordingEntry restored = saved.get(0);
    assertEquals(entry.getFilePath(), restored.getFilePath());
    assertEquals(1, restored.getKind());
    new RecordingsManager(app).requestSyncDeleteList(Arrays.asList(restored));
    runStartedSync();
    assertEquals("audio of dan", new String(Files.readAllBytes(new File(entry.getFilePath()).toPath()), "UTF-8"));
    return recording(restored.getRecordingId());
  }

  @Test
  public void cloudOnlyRecordingsComeBackFromTheListOrTheMetadata() throws Exception {
    prefs.edit().putString(GoogleDriveService.ACCOUNT_KEY, ACCOUNT.name).commit();
    new CloudServiceManager(app).setServiceType(1);
    RecordingEntry entry = saveAndSync(addRecording("dan", 86400000L * 5));
    // From the saved list.
    entry = restoreFromCloud(entry);
    assertEquals(2, entry.getKind());
    // Without the saved list: from the recording's own metadata file.
    server.remove("/CallRecordings/.metadata/saved.meta");
    new GoogleDriveService(app).clearCache();
    restoreFromCloud(entry);
  }

  @Test
  public void driveSignInAndSync() throws Exception {
    // The chooser's second row: Google Drive, with the account sign-in at once.
    MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
    CloudUtils.openCloudSettings(settings);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    Intent open = shadowOf(settings).getNextStartedActivity();
    assertEquals("com.solsalia.audiorecorder.cloud.GDRIVE", open.getAction());
    CloudSettingsActivity screen = Robolectric.buildActivity(CloudSettingsActivity.class, open).setup().get();
    Intent signIn = shadowOf(screen).getNextStartedActivity();
    GoogleAccountSelectActivity select = Robolectric.buildActivity(GoogleAccountSelectActivity.class, signIn).setup().get();
    Intent chooser = shadowOf(select).getNextStartedActivityForResult().intent;
    shadowOf(select).receiveResult(chooser, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT.name));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(select.isFinishing());
    assertTrue(new GoogleDriveService(app).isConnected());

    // Saving a recording uploads it, its metadata and the saved list.
    int id = addRecording("bob", 86400000L * 3);
    UtilsIntentService.saveRecordingToDatabase(app, null, id);
    runStartedSync();
    RecordingEntry saved = recording(id);
    assertEquals(2, saved.getKind());
    assertEquals("audio of bob", new String(server.read("/CallRecordings" + saved.getRemotePath()), "UTF-8"));
    assertTrue(server.exists("/CallRecordings" + saved.getContactKey()));
    List<RecordingEntry> list = new CloudListSerializer(app).readList(
        new ByteArrayInputStream(server.read("/CallRecordings/.metadata/saved.meta")));
    assertEquals(saved.getRemotePath(), list.get(0).getRemotePath());

    // A changed comment replaces the metadata file.
    AppConfig.runWithCloudSyncAndExtra(app, new RecordingsManager(app), id, "subject", "changed");
    runStartedSync();
    Map<String, Object> extra = new HashMap<>();
    extra.put("metapath", saved.getContactKey());
    extra.put("filename", "bob.amr");
    RecordingEntry meta = new GDriveSerializer(app).deserialize(
        new ByteArrayInputStream(server.read("/CallRecordings" + saved.getContactKey())), extra);
    assertEquals("changed", meta.getPhotoUri());
    assertEquals(saved.getFilePath(), meta.getFilePath());

    // Deleted from the device and the cloud.
    RecordingsManager db = new RecordingsManager(app);
    db.reopenWritable();
    db.updateCloudStatus(recording(id), true, true);
    db.closeDatabase();
    db.requestSyncDelete();
    runStartedSync();
    assertNull(recording(id));
    assertFalse(server.exists("/CallRecordings" + saved.getRemotePath()));
    assertFalse(server.exists("/CallRecordings" + saved.getContactKey()));
  }
}
