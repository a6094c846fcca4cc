package com.prilavio.toolrecordercallcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordingDetailsActivityTest {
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
    RecordingListTest.resetFileProviderRoots();
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    FakeContactsProvider.install();
    FakeContactsProvider.add(7, "Alice", "lk-alice", "5551234");
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ActivityController<RecordingDetailsActivity> open(int id) {
    return open(RecordingDetailsActivity.buildLaunchIntent(app, RecordingListTest.recording(app, id)));
  }

  private ActivityController<RecordingDetailsActivity> open(Intent intent) {
    ActivityController<RecordingDetailsActivity> c = Robolectric.buildActivity(RecordingDetailsActivity.class, intent).setup();
    started.add(c);
    idle();
    return c;
  }

  private static ListView rows(RecordingDetailsActivity a) {
    return (ListView) a.findViewById(android.R.id.list);
  }

  private static boolean hasRow(RecordingDetailsActivity a, String label) {
    ListView lv = rows(a);
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      if (lv.getAdapter().getItem(i).toString().equals(label)) return true;
    }
    return false;
  }

  private static void tap(RecordingDetailsActivity a, String label) {
    ListView lv = rows(a);
    StringBuilder all = new StringBuilder();
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      String row = lv.getAdapter().getItem(i).toString();
      all.append(row).append(" | ");
      if (row.startsWith(label)) {
        lv.performItemClick(null, i, i);
        idle();
        return;
      }
    }
    fail("no row " + label + " in " + all);
  }

  private String s(int id) {
    return app.getString(id);
  }

  private static void clickPositive() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  @Test
  public void opensFromTheListWithTheExtrasItReads() {
    int id = RecordingListTest.addRecording(app, "5551234", "", System.currentTimeMillis(), 1, 65000);
    ActivityController<com.prilavio.toolrecordercall.RecordingListActivity> list = Robolectric.buildActivity(
        com.prilavio.toolrecordercall.RecordingListActivity.class,
        new Intent(app, com.prilavio.toolrecordercall.RecordingListActivity.class).setAction("inbox")).setup();
    started.add(list);
    idle();
    RecyclerView rv = list.get().findViewById(R.id.rec_list);
    rv.measure(0, 0);
    rv.layout(0, 0, 480, 800);
    rv.findViewHolderForAdapterPosition(0).itemView.performClick();
    Intent intent = shadowOf(list.get()).getNextStartedActivity();

    // Before onResume re-reads the row, the recording is the one the extras describe.
    ActivityController<RecordingDetailsActivity> c = Robolectric.buildActivity(RecordingDetailsActivity.class, intent).create().start();
    started.add(c);
    idle();
    assertEquals(65000, c.get().recording.getDuration());
    assertEquals(1, c.get().recording.getIndex());
    assertEquals(id, c.get().recording.getRecordingId());
    c.resume().visible();
    idle();
    RecordingDetailsActivity a = c.get();
    assertEquals("Alice", a.getTitle().toString());
    assertEquals("1:05", ((TextView) a.findViewById(R.id.recording_duration_txt)).getText().toString());
    for (int label : new int[] { R.string.save, R.string.rec_detail_edit_comment, R.string.delete, R.string.share,
        R.string.callsHistory, R.string.rec_detail_contact_card, R.string.rec_detail_ignore_list }) {
      assertTrue(s(label), hasRow(a, s(label)));
    }
    assertTrue(hasRow(a, s(R.string.rec_detail_call) + " - 5551234"));
  }

  private int saved(String number) {
    int id = RecordingListTest.addRecording(app, number, "", System.currentTimeMillis(), 0, 1000);
    RecordingsManager db = new RecordingsManager(app, 1);
    db.saveRecording(db.getRecording(id));
    db.closeDatabase();
    return id;
  }

  private Intent next(RecordingDetailsActivity a) {
    return shadowOf(a).getNextStartedActivity();
  }

  @Test
  public void rowsStartWhatTheySay() {
    int id = saved("5551234");
    RecordingDetailsActivity a = open(id).get();

    a.findViewById(R.id.btnPlay).performClick();
    assertTrue(next(a).getComponent().getClassName().contains(".player.SimplePlayerActivity"));
    android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("external_player", true).commit();
    a.findViewById(R.id.playerView).performClick();
    assertEquals(Intent.ACTION_VIEW, next(a).getAction());

    tap(a, s(R.string.rec_detail_edit_comment));
    Intent comments = next(a);
    assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
    assertEquals(id, comments.getIntExtra("id", -1));

    tap(a, s(R.string.rec_detail_call) + " - ");
    Intent dial = next(a);
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:5551234", dial.getDataString());

    tap(a, s(R.string.callsHistory));
    Intent history = next(a);
    assertEquals("history", history.getAction());
    assertEquals("5551234", history.getStringExtra("phone-number"));

    tap(a, s(R.string.rec_detail_contact_card));
    Intent card = next(a);
    assertEquals(Intent.ACTION_VIEW, card.getAction());
    assertTrue(card.getDataString().endsWith("/lk-alice"));

    tap(a, s(R.string.share));
    assertEquals(Intent.ACTION_CHOOSER, next(a).getAction());

    // Remove contact asks the sync service to unlink it.
    tap(a, s(R.string.rec_detail_remove_contact));
    Intent unlink = shadowOf(app).getNextStartedService();
    while (unlink != null && unlink.getIntExtra("action", 0) != 11) unlink = shadowOf(app).getNextStartedService();
    assertNotNull(unlink);
    assertEquals(id, unlink.getIntExtra("recording_id", -1));

    // The info dialog.
    a.onOptionsItemSelected(new RoboMenuItem(R.id.recording_details));
    assertEquals(s(R.string.recordingDetailsTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  @Test
  public void listRowsIgnoreAutosaveAndSpam() {
    int id = saved("5551234");
    RecordingDetailsActivity a = open(id).get();

    // Ignore list: asks, then adds the contact; the row turns into "remove".
    tap(a, s(R.string.rec_detail_ignore_list));
    clickPositive();
    assertTrue(hasRow(a, s(R.string.rec_detail_remove_from_ignore_list)));
    tap(a, s(R.string.rec_detail_remove_from_ignore_list));
    assertTrue(hasRow(a, s(R.string.rec_detail_ignore_list)));

    // Autosave list: pro only in the free edition, so the store dialog.
    tap(a, s(R.string.rec_detail_autosave_list));
    assertEquals(s(R.string.redirect_to_google_play),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    // Spam list: without the overlay permission it is asked for first.
    ShadowSettings.setCanDrawOverlays(false);
    tap(a, s(R.string.spam_list_add));
    assertEquals(s(R.string.enable_alerts_appear_on_top_permission),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    clickPositive();
    assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next(a).getAction());
    ShadowSettings.setCanDrawOverlays(true);
    tap(a, s(R.string.spam_list_add));
    android.app.DialogFragment dialog = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("filter_contact");
    assertNotNull(dialog);
    dialog.getDialog().findViewById(R.id.okButton).performClick();
    idle();
    assertTrue(hasRow(a, s(R.string.spam_list_remove)));
    tap(a, s(R.string.spam_list_remove));
    assertTrue(hasRow(a, s(R.string.spam_list_add)));
  }

  @Test
  public void saveDeleteAndSetContact() {
    int inbox = RecordingListTest.addRecording(app, "5551234", "", System.currentTimeMillis(), 0, 1000);
    RecordingDetailsActivity a = open(inbox).get();
    tap(a, s(R.string.save));
    assertEquals(1, RecordingListTest.recording(app, inbox).getStatus());
    assertTrue(a.isFinishing());

    a = open(inbox).get();
    tap(a, s(R.string.delete));
    clickPositive();
    assertEquals(2, RecordingListTest.recording(app, inbox).getStatus());
    assertTrue(a.isFinishing());

    // No number: set contact opens the contact-set picker; an unknown number offers "add contact".
    int noNumber = saved("");
    a = open(noNumber).get();
    tap(a, s(R.string.rec_detail_set_contact));
    assertEquals(ContactSetPopActivity.class.getName(), next(a).getComponent().getClassName());
    a = open(saved("5559876")).get();
    tap(a, s(R.string.rec_detail_add_contact_card));
    Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
    assertEquals("5559876", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
  }

  @Test
  public void countdownAfterACallShowsSecondsThenCloses() {
    int id = RecordingListTest.addRecording(app, "5551234", "", System.currentTimeMillis(), 0, 1000);
    Intent intent = RecordingDetailsActivity.buildLaunchIntent(app, RecordingListTest.recording(app, id))
        .putExtra("count_down", true);
    RecordingDetailsActivity a = open(intent).get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    CharSequence subtitle = a.getSupportActionBar().getSubtitle();
    assertNotNull(subtitle);
    assertTrue(subtitle.toString(), Integer.parseInt(subtitle.toString()) >= 8);
    assertTrue(hasRow(a, s(R.string.share) + " (" + s(R.string.only_in_pro) + ")"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertTrue(a.isFinishing());
  }

  @Test
  public void notificationOpensTheNewestRecordingLeftInTheInbox() {
    long now = System.currentTimeMillis();
    int kept = RecordingListTest.addRecording(app, "5551234", "", now - 60000, 0, 1000);
    int trashed = RecordingListTest.addRecording(app, "5559876", "", now, 0, 1000);
    RecordingsManager db = new RecordingsManager(app, 1);
    db.moveToTrash(db.getRecording(trashed));
    db.closeDatabase();
    RecordingDetailsActivity a = open(new Intent(app, RecordingDetailsActivity.class).putExtra("load-last", true)).get();
    assertEquals(kept, a.recording.getRecordingId());
  }
}
