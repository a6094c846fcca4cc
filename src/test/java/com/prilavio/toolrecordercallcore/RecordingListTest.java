package com.prilavio.toolrecordercallcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecordingListTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

  /** Pauses the screens, so their broadcast receivers don't outlive the test. */
  @org.junit.After
  public void pauseScreens() {
    for (ActivityController<?> c : started) {
      try {
        c.pause().stop().destroy();
      } catch (RuntimeException ignored) {
        // already paused or destroyed by the test
      }
    }
  }

  @Before
  public void setUp() throws Exception {
    resetFileProviderRoots();
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    FakeContactsProvider.install();
    FakeContactsProvider.add(7, "Alice", "lk-alice", "5551234");
  }

  /** FileProvider keeps the roots of the first test's data dir in a static cache: drop them. */
  static void resetFileProviderRoots() throws Exception {
    java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((java.util.Map<?, ?>) cache.get(null)).clear();
  }

  /** Adds a recording through the app's own manager; returns its id. */
  static int addRecording(Application app, String number, String contact, long date, int callType, int durationMs) {
    RecordingsManager db = new RecordingsManager(app, 1);
    try {
      int id = db.addRecordingWithDate("n", app.getFilesDir() + "/CallRecordings/" + date + ".amr", number, callType, contact,
          0, new Date(date), -1, 0);
      db.updateDuration(id, durationMs);
      return id;
    } finally {
      db.closeDatabase();
    }
  }

  static RecordingEntry recording(Application app, int id) {
    RecordingsManager db = new RecordingsManager(app, 1);
    try {
      return db.getRecording(id);
    } finally {
      db.closeDatabase();
    }
  }

  private ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> start(Intent intent) {
    ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> c =
        Robolectric.buildActivity(com.prilavio.toolrecordercall.RecordingListActivity.class, intent).setup();
    started.add(c);
    idle();
    return c;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent list(String action) {
    return new Intent(app, com.prilavio.toolrecordercall.RecordingListActivity.class).setAction(action);
  }

  private static RecyclerView listView(android.app.Activity a) {
    RecyclerView rv = a.findViewById(R.id.rec_list);
    rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    rv.layout(0, 0, 480, 2000);
    return rv;
  }

  private static String rowText(RecyclerView rv, int pos, int id) {
    return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
  }

  @Test
  public void inboxListShowsRowsAndReloadsOnBroadcast() {
    long now = System.currentTimeMillis();
    int alice = addRecording(app, "5551234", "", now - 60000, 0, 65000);
    RecordingsManager db = new RecordingsManager(app, 1);
    db.updateComments(alice, "about the car", "body");
    db.closeDatabase();
    ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> c = start(list("inbox"));
    RecyclerView rv = listView(c.get());
    assertEquals(1, rv.getAdapter().getItemCount());
    assertEquals("Alice", rowText(rv, 0, R.id.contacttxt));
    assertEquals("1:05", rowText(rv, 0, R.id.durationtext));
    assertEquals("about the car", rowText(rv, 0, R.id.callSubjectProVersion));
    assertFalse(rowText(rv, 0, R.id.bottomtext).trim().isEmpty());
    View row = rv.findViewHolderForAdapterPosition(0).itemView;
    assertTrue(row.findViewById(R.id.durationtext).getLeft() > row.findViewById(R.id.bottomtext).getRight());
    assertEquals(R.drawable.ic_call_incoming, shadowOf(((android.widget.ImageView) rv.findViewHolderForAdapterPosition(0)
        .itemView.findViewById(R.id.call_direction)).getDrawable()).getCreatedFromResId());

    addRecording(app, "5550000", "", now, 1, 1000);
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.solsalia.broadcast.refresh_recording_list"));
    idle();
    rv = listView(c.get());
    assertEquals(2, rv.getAdapter().getItemCount());
    assertEquals("5550000", rowText(rv, 0, R.id.contacttxt));
    assertEquals(R.drawable.ic_call_outgoing, shadowOf(((android.widget.ImageView) rv.findViewHolderForAdapterPosition(0)
        .itemView.findViewById(R.id.call_direction)).getDrawable()).getCreatedFromResId());

    // A rotation keeps one list, the restored one.
    c.recreate();
    idle();
    assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream()
        .filter(f -> f instanceof RecordingListFragment).count());
  }

  private int rows(Intent intent) {
    return listView(start(intent).get()).getAdapter().getItemCount();
  }

  private static RecordingListFragment fragment(android.support.v4.app.FragmentActivity a) {
    return (RecordingListFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
  }

  @Test
  public void everyListTypeSearchAndTaps() {
    long now = System.currentTimeMillis();
    int inbox = addRecording(app, "5551234", "", now - 4000, 0, 1000);
    addRecording(app, "5557777", "", now - 3000, 0, 1000);
    int saved = addRecording(app, "5550000", "", now - 2000, 1, 1000);
    int trash = addRecording(app, "5559999", "", now - 1000, 0, 1000);
    RecordingsManager db = new RecordingsManager(app, 1);
    db.saveRecording(recording(app, saved));
    db.moveToTrash(recording(app, trash));
    db.getAlerts().insertContact("5550000", 1, "Spammer");
    db.getAlerts().insertContact("5551234", 0, "Remind me");
    db.closeDatabase();

    assertEquals(2, rows(list("inbox")));
    assertEquals(1, rows(list("saved")));
    assertEquals(1, rows(list("history").putExtra("phone-number", "5551234")));
    RecyclerView spam = listView(start(list("spam")).get());
    assertEquals(1, spam.getAdapter().getItemCount());
    // State: the saved badge of a saved recording in the spam list.
    assertEquals(View.VISIBLE, spam.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.call_saved).getVisibility());
    assertEquals(1, rows(list("alert")));
    // The trash lists each recording once (plus its header message, if any).
    ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> trashList = start(list("trash"));
    RecyclerView rv = listView(trashList.get());
    int header = rv.getAdapter().getItemViewType(0) != 0 ? 1 : 0;
    assertEquals(1 + header, rv.getAdapter().getItemCount());
    // A tap in the trash plays the recording.
    rv.findViewHolderForAdapterPosition(header).itemView.performClick();
    Intent played = shadowOf(trashList.get()).getNextStartedActivity();
    assertTrue(played.getComponent().getClassName().startsWith(
        com.prilavio.toolrecordercallcore.player.SimplePlayerActivity.class.getName()));

    // Inbox: the search field filters; a tap opens the details of the row.
    ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> c = start(list("inbox"));
    RecordingListFragment f = fragment(c.get());
    assertNotNull(f.searchEdit);
    f.searchEdit.setText("7777");
    idle();
    rv = listView(c.get());
    assertEquals(1, rv.getAdapter().getItemCount());
    f.searchEdit.setText("");
    idle();
    rv = listView(c.get());
    assertEquals(2, rv.getAdapter().getItemCount());
    View row = rv.findViewHolderForAdapterPosition(1).itemView;
    row.performClick();
    Intent details = shadowOf(c.get()).getNextStartedActivity();
    assertEquals(RecordingDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals(inbox, details.getIntExtra("id", -1));

    // Long press selects; a tap on the selected row deselects it.
    row.performLongClick();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    assertEquals(1, f.selection.selectedCount());
    row.performClick();
    assertEquals(0, f.selection.selectedCount());
    assertNull(shadowOf(c.get()).getNextStartedActivity());

    // The contact icon selects too (and its selected icon deselects).
    row.findViewById(R.id.icon).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
    assertEquals(1, f.selection.selectedCount());
    row.findViewById(R.id.selectedIcon).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
    assertEquals(0, f.selection.selectedCount());
  }

  @Test
  public void startedWithoutAnActionFinishes() {
    ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> c = Robolectric.buildActivity(
        com.prilavio.toolrecordercall.RecordingListActivity.class,
        new Intent(app, com.prilavio.toolrecordercall.RecordingListActivity.class)).create();
    assertTrue(c.get().isFinishing());
    c.destroy();
  }

  @Test
  public void mainScreenInboxAndSavedPages() {
    android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("user_agree_to_terms", true).commit();
    long now = System.currentTimeMillis();
    addRecording(app, "5551234", "", now - 2000, 0, 1000);
    int saved = addRecording(app, "5550000", "", now - 1000, 1, 1000);
    RecordingsManager db = new RecordingsManager(app, 1);
    db.saveRecording(recording(app, saved));
    db.closeDatabase();
    ActivityController<com.prilavio.toolrecordercall.MainActivity> mc = Robolectric.buildActivity(
        com.prilavio.toolrecordercall.MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app, com.prilavio.toolrecordercall.MainActivity.class)).setup();
    started.add(mc);
    MainActivity main = mc.get();
    idle();
    int pages = 0;
    for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
      if (!(f instanceof RecordingListFragment)) continue;
      RecordingListFragment list = (RecordingListFragment) f;
      pages++;
      assertEquals(1, list.selection.size());
      assertEquals(list.recordingType == 0 ? "5551234" : "5550000", list.selection.getRecording(0).getPhoneNumber());
    }
    assertEquals(2, pages);
  }

  private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      idle();
      Thread.sleep(10);
    }
    idle();
    assertTrue(done.getAsBoolean());
  }

  private static RecordingListFragment select(ActivityController<?> c, int... positions) {
    RecordingListFragment f = fragment((android.support.v4.app.FragmentActivity) c.get());
    RecyclerView rv = listView(c.get());
    for (int pos : positions) {
      rv.findViewHolderForAdapterPosition(pos).itemView.performLongClick();
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }
    return f;
  }

  private static void action(RecordingListFragment f, int id) {
    new RecordingActionModeCallback(f).onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(id));
    idle();
  }

  private static android.support.v7.app.AlertDialog latestDialog() {
    return (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
  }

  private int status(int id) {
    RecordingEntry r = recording(app, id);
    return r == null ? -1 : r.getStatus();
  }

  @Test
  public void multiSelectDeleteMovesToTrashUnderAnotherLanguage() throws Exception {
    java.util.Locale old = java.util.Locale.getDefault();
    java.util.Locale.setDefault(new java.util.Locale("fa"));
    try {
      long now = System.currentTimeMillis();
      int first = addRecording(app, "5551111", "", now - 2000, 0, 1000);
      addRecording(app, "5552222", "", now - 1000, 0, 1000);
      ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> c = start(list("inbox"));
      RecordingListFragment f = select(c, 1);
      assertEquals(1, f.selection.selectedCount());
      action(f, 0);
      latestDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
      waitUntil(() -> f.selection.size() == 1);
      assertEquals(2, status(first));
      assertEquals(0, f.selection.selectedCount());

      // The snackbar's Trash action opens the trash list with the deleted recording.
      TextView trashAction = c.get().getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
      assertEquals(app.getString(R.string.trash).toUpperCase(), trashAction.getText().toString().toUpperCase());
      trashAction.performClick();
      Intent trash = shadowOf(c.get()).getNextStartedActivity();
      assertEquals("trash", trash.getAction());
      RecordingListFragment t = fragment(start(trash).get());
      assertEquals(1, t.selection.size());
      assertEquals(first, t.selection.getRecording(0).getRecordingId());
    } finally {
      java.util.Locale.setDefault(old);
    }
  }

  @Test
  public void actionBarSharesSelectsAllSavesRestoresAndDeletesForGood() throws Exception {
    long now = System.currentTimeMillis();
    int[] ids = new int[6];
    for (int i = 0; i < 6; i++) ids[i] = addRecording(app, "555000" + i, "", now - 10000 + i, 0, 1000);
    ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> c = start(list("inbox"));
    RecordingListFragment f = select(c, 0, 1);

    // Two selected: shared at once (after the short delay).
    action(f, 1);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    Intent chooser = shadowOf(c.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

    // Select all: six; sharing six in the free edition shows the limit with the store line.
    action(f, 5);
    assertEquals(6, f.selection.selectedCount());
    action(f, 1);
    assertNull(shadowOf(c.get()).getNextStartedActivity());
    String limit = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    assertTrue(limit, limit.contains(app.getString(R.string.redirect_to_google_play)));
    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();

    // Save two (no cloud): the yes button saves them.
    f.selection.clear();
    f = select(c, 0, 1);
    action(f, 2);
    latestDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
    waitUntil(() -> status(ids[5]) == 1 && status(ids[4]) == 1);

    // Trash: restore one, delete the other for good.
    RecordingsManager db = new RecordingsManager(app, 1);
    db.moveToTrash(db.getRecording(ids[0]));
    db.moveToTrash(db.getRecording(ids[1]));
    db.closeDatabase();
    ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> trash = start(list("trash"));
    RecyclerView rv = listView(trash.get());
    int header = rv.getAdapter().getItemViewType(0) != 0 ? 1 : 0;
    RecordingListFragment t = select(trash, header);
    int restored = t.selection.getSelected().get(0).getRecordingId();
    int other = restored == ids[0] ? ids[1] : ids[0];
    action(t, 2);
    latestDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
    waitUntil(() -> status(restored) == 1);
    waitUntil(() -> t.selection.size() == 1);
    t.selection.clear();
    RecordingListFragment t2 = select(trash, header);
    assertEquals(other, t2.selection.getSelected().get(0).getRecordingId());
    action(t2, 0);
    latestDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
    waitUntil(() -> status(other) == -1);
  }

  private Intent syncStarted(int action) {
    Intent i;
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      if (i.getComponent().getClassName().endsWith("SyncService") && i.getIntExtra("action", 1) == action) return i;
    }
    return null;
  }

  @Test
  public void cloudCopiesDeleteLocalOnlyUploadAndDownload() throws Exception {
    android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("dropbox_auth_key", "test-key").putBoolean("cloud_mobile_net_warn", false).commit();
    new com.prilavio.toolrecordercallcore.cloud.CloudServiceManager(app).setServiceType(0);
    try {
      long now = System.currentTimeMillis();
      int synced = addRecording(app, "5551111", "", now - 3000, 0, 1000);
      int local = addRecording(app, "5552222", "", now - 2000, 0, 1000);
      int cloudOnly = addRecording(app, "5553333", "", now - 1000, 0, 1000);
      RecordingsManager db = new RecordingsManager(app, 1);
      db.updateCloudLocation(synced, 2);
      db.saveRecording(db.getRecording(synced));
      db.saveRecording(db.getRecording(local));
      db.saveRecording(db.getRecording(cloudOnly));
      db.updateCloudLocation(cloudOnly, 1);
      db.closeDatabase();
      ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> c = start(list("saved"));

      // A recording with a cloud copy: "local only" drops just the local copy (kind 8).
      RecordingListFragment f = select(c, 2);
      action(f, 0);
      MutableDialog dlg = (MutableDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
      ((android.widget.CheckBox) dlg.findViewById(R.id.mute)).setChecked(true);
      dlg.findViewById(R.id.ok).performClick();
      assertEquals(View.VISIBLE, listView(c.get()).findViewHolderForAdapterPosition(2).itemView
          .findViewById(R.id.cloudImage).getVisibility());
      waitUntil(() -> recording(app, synced).getKind() == 8);
      assertEquals(1, status(synced));
      waitUntil(() -> f.selection.selectedCount() == 0);

      // A saved recording without a cloud copy: upload queues it (kind 3) and starts the upload.
      RecordingListFragment f2 = select(c, 1);
      assertEquals(RecordingListFragment.UploadState.CLOUD, f2.uploadState);
      action(f2, 3);
      latestDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
      waitUntil(() -> recording(app, local).getKind() == 3);
      Intent[] upload = {null};
      waitUntil(() -> upload[0] != null || (upload[0] = syncStarted(2)) != null);

      // A cloud-only recording: download asks the sync service for it.
      waitUntil(() -> f2.selection.selectedCount() == 0);
      RecordingListFragment f3 = select(c, 0);
      assertTrue(f3.showSyncMessage);
      action(f3, 4);
      Intent[] download = {null};
      waitUntil(() -> download[0] != null || (download[0] = syncStarted(9)) != null);
      assertEquals(cloudOnly, download[0].getIntArrayExtra("recs")[0]);
    } finally {
      new com.prilavio.toolrecordercallcore.cloud.CloudServiceManager(app).setServiceType(-1);
    }
  }

  /** Opens the edit-call-details picker from the list's snackbar for the row at pos. */
  private Intent editFromSnackbar(ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> c, int pos) {
    listView(c.get()).findViewHolderForAdapterPosition(pos).itemView.performClick();
    shadowOf(c.get()).getNextStartedActivity();
    RecordingListFragment.setRefreshPending(true); // as the details screen does when it saves
    c.pause().resume();
    idle();
    View edit = c.get().getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
    assertEquals(app.getString(R.string.edit).toUpperCase(), ((TextView) edit).getText().toString().toUpperCase());
    edit.performClick();
    return shadowOf(c.get()).getNextStartedActivityForResult().intent;
  }

  @Test
  public void editCallDetailsStoresTypedNameOrLinksChosenContact() throws Exception {
    long now = System.currentTimeMillis();
    addRecording(app, "5551234", "", now - 2000, 0, 1000); // Alice: fills the contact set
    int unknown = addRecording(app, "", "", now, 0, 1000);
    ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> c = start(list("inbox"));

    // A typed name becomes the recording's subject.
    Intent pick = editFromSnackbar(c, 0);
    assertEquals(ContactSetPopActivity.class.getName(), pick.getComponent().getClassName());
    ContactSetPopActivity pop = Robolectric.buildActivity(ContactSetPopActivity.class, pick).setup().get();
    ((android.widget.EditText) pop.findViewById(R.id.contact_set_name)).setText("Plumber");
    pop.findViewById(R.id.contact_set_done).performClick();
    assertTrue(pop.isFinishing());
    shadowOf(c.get()).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(pop).getResultIntent());
    idle();
    RecordingsManager db = new RecordingsManager(app, 1);
    assertEquals("Plumber", db.getCommentSubject(unknown));
    db.closeDatabase();

    // A contact chosen in the grid: "yes" saves the recording and links the contact.
    pick = editFromSnackbar(c, 0);
    pop = Robolectric.buildActivity(ContactSetPopActivity.class, pick).setup().get();
    RecyclerView grid = (RecyclerView) ((android.view.ViewGroup) pop.findViewById(R.id.contact_set_container)).getChildAt(0);
    grid.measure(0, 0);
    grid.layout(0, 0, 480, 480);
    grid.findViewHolderForAdapterPosition(0).itemView.performClick();
    assertTrue(pop.isFinishing());
    shadowOf(c.get()).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(pop).getResultIntent());
    idle();
    MutableDialog ask = (MutableDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ask.findViewById(R.id.ok).performClick();
    assertEquals(1, status(unknown));
    Intent link = syncStarted(10);
    assertEquals(7L, link.getLongExtra("contact_id", 0));
    Robolectric.buildIntentService(com.prilavio.toolrecordercallcore.cloud.SyncService.class, link).create().handleIntent();
    assertEquals("5551234", recording(app, unknown).getPhoneNumber());
  }

  @Test
  public void editCallDetailsWithAnEmptyContactSetPicksFromContacts() {
    int unknown = addRecording(app, "", "", System.currentTimeMillis(), 0, 1000);
    ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> c = start(list("inbox"));
    Intent pick = editFromSnackbar(c, 0);
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    shadowOf(c.get()).receiveResult(pick, android.app.Activity.RESULT_OK,
        new Intent().setData(android.provider.ContactsContract.Contacts.getLookupUri(7, "lk-alice")));
    idle();
    // "No": link only, remembered.
    MutableDialog ask = (MutableDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((android.widget.CheckBox) ask.findViewById(R.id.mute)).setChecked(true);
    ask.findViewById(R.id.cancel).performClick();
    assertEquals(0, status(unknown));
    assertEquals("2", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("save_when_set_contact", ""));
    Intent link = syncStarted(10);
    assertEquals(unknown, link.getIntExtra("recording_id", -1));
  }
}
