package com.prilavio.toolrecordercallcore.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import cloudstub.DropboxLocalServer;

import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.RecordingDetailsActivity;
import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.UtilsIntentService;
import com.prilavio.toolrecordercallcore.cloud.dropbox.DropboxSerializer;
import com.prilavio.toolrecordercallcore.cloud.dropbox.DropboxService;
import com.prilavio.toolrecordercallcore.preferences.MainPreferencesActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {
  private static final String TOKEN = "local-token";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Application app;
  private SharedPreferences prefs;
  private DropboxLocalServer server;
  private File recordings;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    server = DropboxLocalServer.start(tmp.newFolder("dropbox"), TOKEN);
    prefs.edit().putString("dropbox_base_url", server.getBaseUrl()).commit();
    wifi(true);
    // The app caches these settings across the process; start each test from their defaults.
    AppConfig.setLastSyncTime(app, null);
    AppConfig.setUpdateAllRequired(app, false);
    new CloudServiceManager(app).setServiceType(-1);
    prefs.edit().remove("cloud-service-type").commit();
    recordings = tmp.newFolder("CallRecordings");
    prefs.edit().putString("recording_path", recordings.getPath()).commit();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private void wifi(boolean connected) {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
        connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, connected));
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
  }

  /** What the Dropbox sign-in leaves behind: the token stored and the client rebuilt. */
  private void signIn() {
    new CloudServiceManager(app).setServiceType(0);
    prefs.edit().putString("dropbox_auth_key", TOKEN).commit();
    new DropboxService(app).initClient(true);
  }

  /** Runs the SyncService start the app sent last, as the IntentService would. */
  private void runStartedSync() {
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(SyncService.class.getName(), start.getComponent().getClassName());
    ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, start).create();
    controller.get().onHandleIntent(start);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A recording of the inbox with a small file under the recording folder; returns its id. */
  private int addRecording(String name, long date) throws Exception {
    File file = new File(recordings, "day1/" + name + ".amr");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ("audio of " + name).getBytes("UTF-8"));
    RecordingsManager db = new RecordingsManager(app);
    db.reopenWritable();
    int id = db.addRecordingWithDate(name, file.getPath(), "5550" + name.length(), 1, name, 0, new Date(date), 0, 0);
    db.closeDatabase();
    return id;
  }

  private RecordingEntry recording(int id) {
    RecordingsManager db = new RecordingsManager(app);
    db.reopenReadable();
    RecordingEntry entry = db.getRecording(id);
    db.closeDatabase();
    return entry;
  }

  /** Idles the main looper until the condition holds (background tasks of the app). */
  private void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void syncOfASavedRecording() throws Exception {
    signIn();
    final int[] finished = {0};
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) { finished[0]++; }
    }, new IntentFilter("com.solsalia.broadcast.sync.finished"));
    int id = addRecording("alice", 1000000L);

    // Saving queues the upload (kind 3) and starts the sync; the first one is a full sync.
    UtilsIntentService.saveRecordingToDatabase(app, null, id);
    assertEquals(3, recording(id).getKind());
    runStartedSync();
    assertEquals(1, finished[0]);
    RecordingEntry saved = recording(id);
    assertEquals(2, saved.getKind());
    assertEquals("audio of alice", new String(Files.readAllBytes(server.file("/day1/alice.amr").toPath()), "UTF-8"));
    assertTrue(server.file(saved.getContactKey()).isFile());
    List<RecordingEntry> list = new CloudListSerializer(app).readList(new FileInputStream(server.file("/.metadata/saved.meta")));
    assertEquals(1, list.size());
    assertEquals(saved.getRemotePath(), list.get(0).getRemotePath());

    // A changed comment marks it changed (kind 5) and sends its metadata again.
    AppConfig.runWithCloudSyncAndExtra(app, new RecordingsManager(app), id, "subject", "new body");
    assertEquals(5, recording(id).getKind());
    runStartedSync();
    assertEquals(2, recording(id).getKind());
    Map<String, Object> extra = new HashMap<>();
    extra.put("metapath", saved.getContactKey());
    extra.put("size", 0L);
    RecordingEntry meta = new DropboxSerializer(app).deserialize(new FileInputStream(server.file(saved.getContactKey())), extra);
    assertEquals("new body", meta.getPhotoUri());
  }

  /** Saves the recording as the app does and runs the sync it starts. */
  private RecordingEntry saveAndSync(int id) {
    UtilsIntentService.saveRecordingToDatabase(app, null, id);
    runStartedSync();
    return recording(id);
  }

  @Test
  public void cloudListReconciledDeletedAndDownloaded() throws Exception {
    signIn();
    RecordingEntry kept = saveAndSync(addRecording("kept", 1000000L));
    RecordingEntry other = saveAndSync(addRecording("other", 2000000L));
    // Long notes make its metadata file larger than a pipe's buffer.
    StringBuilder notes = new StringBuilder();
    for (int i = 0; i < 1000; i++) {
      notes.append(i * 7919 % 10007).append(' ');
    }
    AppConfig.runWithCloudSyncAndExtra(app, new RecordingsManager(app), other.getRecordingId(), "notes", notes.toString());
    runStartedSync();
    RecordingEntry gone = saveAndSync(addRecording("gone", 3000000L));
    // Another device: "other" exists only in the cloud, "gone" was deleted there.
    RecordingsManager db = new RecordingsManager(app);
    db.reopenWritable();
    db.removeRecording(other);
    db.closeDatabase();
    try (FileOutputStream out = new FileOutputStream(server.file("/.metadata/saved.meta"))) {
      new CloudListSerializer(app).writeList(out, Arrays.asList(kept, other));
    }

    // A sync without a last sync time reconciles the cloud list with the database.
    AppConfig.setLastSyncTime(app, null);
    SyncService.startSync(app, 1);
    runStartedSync();
    db.reopenReadable();
    List<RecordingEntry> saved = db.getSavedRecordings();
    db.closeDatabase();
    assertEquals(2, saved.size());
    assertNull(recording(gone.getRecordingId()));
    RecordingEntry fromCloud = saved.get(0).getRecordingId() == kept.getRecordingId() ? saved.get(1) : saved.get(0);
    assertEquals(other.getRemotePath(), fromCloud.getRemotePath());
    assertEquals(1, fromCloud.getKind());
    assertEquals(other.getCallDirection(), fromCloud.getCallDirection());
    File local = new File(fromCloud.getFilePath());
    assertFalse(local.exists());

    // Download of the cloud-only recording.
    new RecordingsManager(app).requestSyncDeleteList(Arrays.asList(fromCloud));
    runStartedSync();
    assertEquals("audio of other", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
    assertEquals(2, recording(fromCloud.getRecordingId()).getKind());

    // Deletions: "kept" from the cloud and the device; the other one's local copy only.
    db.reopenWritable();
    db.updateCloudStatus(recording(kept.getRecordingId()), true, true);
    db.updateCloudStatus(recording(fromCloud.getRecordingId()), false, true);
    db.closeDatabase();
    new RecordingsManager(app).requestSyncDelete();
    runStartedSync();
    assertNull(recording(kept.getRecordingId()));
    assertFalse(server.file(kept.getRemotePath()).exists());
    assertFalse(server.file(kept.getContactKey()).exists());
    assertFalse(local.exists());
    assertEquals(1, recording(fromCloud.getRecordingId()).getKind());
    assertTrue(server.file(fromCloud.getRemotePath()).exists());
    List<RecordingEntry> list = new CloudListSerializer(app).readList(new FileInputStream(server.file("/.metadata/saved.meta")));
    assertEquals(1, list.size());

    // Without the saved list the cloud list is read from the recordings' own metadata files.
    server.file("/.metadata/saved.meta").delete();
    db.reopenWritable();
    db.removeRecording(recording(fromCloud.getRecordingId()));
    db.closeDatabase();
    AppConfig.setLastSyncTime(app, null);
    SyncService.startSync(app, 1);
    runStartedSync();
    db.reopenReadable();
    saved = db.getSavedRecordings();
    db.closeDatabase();
    assertEquals(2, saved.size());
    fromCloud = saved.get(0).getRemotePath().equals(fromCloud.getRemotePath()) ? saved.get(0) : saved.get(1);
    assertEquals(other.getRemotePath(), fromCloud.getRemotePath());

    // Unlinking the contact clears the number; linking one sets the contact's number.
    SyncService.deleteRecording(app, fromCloud.getRecordingId());
    runStartedSync();
    assertEquals("", recording(fromCloud.getRecordingId()).getPhoneNumber());
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    Robolectric.setupContentProvider(OneContact.class, ContactsContract.AUTHORITY);
    SyncService.startContactUpdate(app, 7L, fromCloud.getRecordingId());
    runStartedSync();
    assertEquals("5551234", recording(fromCloud.getRecordingId()).getPhoneNumber());
  }

  /** The phone's contacts: one contact, id 7, number 5551234. */
  public static class OneContact extends ContentProvider {
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor c = new MatrixCursor(projection);
      if (uri.getPath().startsWith("/data/phones")) {
        c.addRow(new Object[] {"5551234", "+15551234"});
      } else if (uri.getPath().startsWith("/contacts/lookup")) {
        c.addRow(new Object[] {7L, "Carol", "key7"});
      } else {
        c.addRow(new Object[] {"key7"});
      }
      return c;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Test
  public void syncWaitingForWifiIsScheduledForLater() throws Exception {
    signIn();
    wifi(false);
    // Only Wi-Fi is allowed by default: the upload waits and a job is scheduled.
    int id = saveAndSync(addRecording("later", 1000000L)).getRecordingId();
    assertEquals(3, recording(id).getKind());
    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    JobInfo job = scheduler.getPendingJob(123);
    assertEquals(SyncJobService.class.getName(), job.getService().getClassName());
    assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

    // The job starts the sync, which now finds Wi-Fi.
    wifi(true);
    Robolectric.buildService(SyncJobService.class).create().get().onStartJob(null);
    runStartedSync();
    assertEquals(2, recording(id).getKind());

    // The connectivity receiver starts syncs only below API 24; on this API it does nothing.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
  }

  /** Opens the details screen as a tap on the list does. */
  private RecordingDetailsActivity details(int id) {
    Intent open = RecordingDetailsActivity.buildLaunchIntent(app, recording(id));
    return Robolectric.buildActivity(RecordingDetailsActivity.class, open).setup().get();
  }

  /** Taps the row of the details screen with this label. */
  private void tap(RecordingDetailsActivity screen, int label) {
    ListView rows = (ListView) screen.findViewById(android.R.id.list);
    String text = app.getString(label);
    for (int i = 0; i < rows.getCount(); i++) {
      if (rows.getItemAtPosition(i).toString().equalsIgnoreCase(text)) {
        rows.performItemClick(null, i, i);
        return;
      }
    }
    throw new AssertionError("no row " + text);
  }

  /** Leaves the recording only in the cloud, as deleting its local copy does. */
  private void keepOnlyInCloud(int id) {
    RecordingsManager db = new RecordingsManager(app);
    db.reopenWritable();
    db.updateCloudStatus(recording(id), false, true);
    db.closeDatabase();
    db.requestSyncDelete();
    runStartedSync();
  }

  @Test
  public void cloudActionsOnTheDetailsScreen() throws Exception {
    signIn();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Save to cloud: an inbox recording is saved and queued for upload.
    final int id = addRecording("details", 1000000L);
    tap(details(id), com.prilavio.toolrecordercall.R.string.save);
    await(() -> shadowOf(app).peekNextStartedService() != null);
    runStartedSync();
    RecordingEntry entry = recording(id);
    assertEquals(2, entry.getKind());
    assertTrue(server.file(entry.getRemotePath()).isFile());
    final File local = new File(entry.getFilePath());

    // Keep offline: a cloud-only recording is downloaded back to its place.
    keepOnlyInCloud(id);
    assertFalse(local.exists());
    tap(details(id), com.prilavio.toolrecordercall.R.string.rec_detail_offline);
    await(() -> local.exists() && recording(id).getKind() == 2);

    // Play a cloud-only recording: downloaded to the screen's temp folder, then played.
    keepOnlyInCloud(id);
    RecordingDetailsActivity screen = details(id);
    screen.findViewById(com.prilavio.toolrecordercall.R.id.btnPlay).performClick();
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().contains("PlayerActivity"));
    assertTrue(new File(recordings, ".tmp/" + local.getName()).isFile());
    assertFalse(local.exists());

    // Delete, "local only": the cloud copy stays, the local one goes with the next sync.
    tap(screen, com.prilavio.toolrecordercall.R.string.rec_detail_offline);
    await(() -> local.exists());
    deleteOnDetails(id, true);
    runStartedSync();
    assertFalse(local.exists());
    assertEquals(1, recording(id).getKind());
    assertTrue(server.file(entry.getRemotePath()).isFile());
    // Delete from both: the recording moves to the trash, whose trimming deletes the cloud copy.
    deleteOnDetails(id, false);
    assertEquals(2, recording(id).getStatus());
  }

  private void deleteOnDetails(int id, boolean localOnly) {
    RecordingDetailsActivity screen = details(id);
    tap(screen, com.prilavio.toolrecordercall.R.string.delete);
    Dialog confirm = ShadowDialog.getLatestDialog();
    ((CheckBox) confirm.findViewById(com.prilavio.toolrecordercall.R.id.mute)).setChecked(localOnly);
    confirm.findViewById(com.prilavio.toolrecordercall.R.id.ok).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.isFinishing());
  }

  @Test
  public void cloudSettingsFromSettings() throws Exception {
    MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
    PreferenceFragmentCompat main = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
        .findFragmentByTag("main-preference-fragment");
    Preference cloud = main.findPreference("cloud_dropbox");
    cloud.performClick();
    // The chooser: Dropbox is the first row.
    AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(chooser).clickOnItem(0);
    Intent open = shadowOf(settings).getNextStartedActivity();
    assertEquals("com.solsalia.audiorecorder.cloud.DROPBOX", open.getAction());
    assertTrue(open.getBooleanExtra("auto-login", false));

    // Not signed in: the screen starts the Dropbox sign-in at once.
    CloudSettingsActivity screen = Robolectric.buildActivity(CloudSettingsActivity.class, open).setup().get();
    Intent login = shadowOf(screen).getNextStartedActivity();
    assertEquals("com.dropbox.core.android.AuthActivity", login.getComponent().getClassName());
    screen.finish();

    // Signed in, settings open the Dropbox screen directly.
    signIn();
    cloud.performClick();
    open = shadowOf(settings).getNextStartedActivity();
    assertFalse(open.getBooleanExtra("auto-login", false));
    screen = Robolectric.buildActivity(CloudSettingsActivity.class, open).setup().get();
    CloudSettingsFragment fragment = (CloudSettingsFragment) screen.getSupportFragmentManager()
        .findFragmentById(com.prilavio.toolrecordercall.R.id.cloud_settings_container);
    assertTrue(fragment.findPreference("dropbox_sync").isEnabled());

    // Sync now: confirm, the service runs bound to the screen, the progress closes at the end.
    ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, SyncService.class), service.get().onBind(null));
    fragment.findPreference("dropbox_sync").performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.progressDialog.isShowing());
    Intent start = shadowOf(app).getNextStartedService();
    service.get().onHandleIntent(start);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(screen.progressDialog.isShowing());
    assertNotNull(AppConfig.getLastSyncTime(app));
    assertTrue(server.file("/.metadata").isDirectory());

    // Clear cache: the next sync is a full one again.
    fragment.findPreference("cloud_clear_cache").performClick();
    await(() -> AppConfig.getLastSyncTime(app) == null);

    // Logout: confirm, the token is forgotten and the login preference reset; a recording that
    // is about to leave the cloud (location 7) goes with its file.
    int leaving = addRecording("leaving", 1000000L);
    File leavingFile = new File(recording(leaving).getFilePath());
    RecordingsManager db = new RecordingsManager(app);
    db.reopenWritable();
    db.saveRecording(db.getRecording(leaving));
    db.updateCloudLocation(leaving, 7);
    db.closeDatabase();
    fragment.findPreference("dropbox_login").performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    final CloudSettingsFragment settingsPage = fragment;
    await(() -> !settingsPage.findPreference("dropbox_sync").isEnabled());
    assertFalse(new DropboxService(app).isConnected());
    assertNull(recording(leaving));
    assertFalse(leavingFile.exists());
  }
}
