package com.prilavio.toolrecordercallcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.prilavio.toolrecordercall.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private int recordingWithComment(String subject, String body) {
    int id = RecordingListTest.addRecording(app, "5551234", "", System.currentTimeMillis(), 0, 1000);
    RecordingsManager db = new RecordingsManager(app, 1);
    db.updateComments(id, subject, body);
    db.closeDatabase();
    return id;
  }

  private ActivityController<CommentsActivity> open(Intent intent) {
    ActivityController<CommentsActivity> c = Robolectric.buildActivity(CommentsActivity.class, intent).setup();
    idle();
    return c;
  }

  private static EditText subject(CommentsActivity a) {
    return a.findViewById(R.id.editTextCommentSubject);
  }

  private static EditText body(CommentsActivity a) {
    return a.findViewById(R.id.editTextCommentBody);
  }

  /** Leaves the editor with back, as the user does; pauses it when it finishes. */
  private static void back(ActivityController<CommentsActivity> c) {
    c.get().onBackPressed();
    idle();
    if (c.get().isFinishing()) c.pause();
  }

  private String comment(int id, boolean subject) {
    RecordingsManager db = new RecordingsManager(app, 1);
    try {
      return subject ? db.getCommentSubject(id) : db.getComment(id);
    } finally {
      db.closeDatabase();
    }
  }

  private String exitPref() {
    return PreferenceManager.getDefaultSharedPreferences(app).getString("save_on_comment_edit_exit", "0");
  }

  @Test
  public void editFromTheDetailsScreenAsksAndRemembers() {
    int id = recordingWithComment("old subject", "old body");
    RecordingDetailsActivity details = Robolectric.buildActivity(RecordingDetailsActivity.class,
        RecordingDetailsActivity.buildLaunchIntent(app, RecordingListTest.recording(app, id))).setup().get();
    idle();
    details.openComments(id);
    ActivityController<CommentsActivity> c = open(shadowOf(details).getNextStartedActivity());
    assertEquals("old subject", subject(c.get()).getText().toString());
    assertEquals("old body", body(c.get()).getText().toString());

    subject(c.get()).setText("new subject");
    body(c.get()).setText("new body");
    c.get().onBackPressed();
    MutableDialog ask = (MutableDialog) ShadowDialog.getLatestDialog();
    ((CheckBox) ask.findViewById(R.id.mute)).setChecked(true);
    ask.findViewById(R.id.ok).performClick();
    c.pause();
    assertTrue(c.get().isFinishing());
    assertEquals("1", exitPref());
    assertEquals(1, RecordingListTest.recording(app, id).getStatus());
    assertEquals("new subject", comment(id, true));
    assertEquals("new body", comment(id, false));
  }

  @Test
  public void exitModesAndReturnFromTheNotification() {
    // Ask, "no" with remember: discard from now on; unticking remember goes back to asking.
    int id = recordingWithComment("", "");
    ActivityController<CommentsActivity> c = open(new Intent(app, CommentsActivity.class).putExtra("id", id));
    subject(c.get()).setText("a");
    c.get().onBackPressed();
    MutableDialog ask = (MutableDialog) ShadowDialog.getLatestDialog();
    CheckBox remember = ask.findViewById(R.id.mute);
    remember.setChecked(true);
    remember.setChecked(false);
    assertEquals("0", exitPref());
    remember.setChecked(true);
    ask.findViewById(R.id.cancel).performClick();
    c.pause();
    assertEquals("2", exitPref());
    assertEquals(0, RecordingListTest.recording(app, id).getStatus());
    assertEquals("a", comment(id, true));

    // Discard: leaves without saving the recording (the text is still stored).
    c = open(new Intent(app, CommentsActivity.class).putExtra("id", id));
    body(c.get()).setText("b");
    back(c);
    assertTrue(c.get().isFinishing());
    assertEquals(0, RecordingListTest.recording(app, id).getStatus());
    assertEquals("b", comment(id, false));

    // Save, opened from the notification: saves the recording and returns to its details.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("save_on_comment_edit_exit", "1").commit();
    c = open(new Intent(app, CommentsActivity.class).putExtra("id", id).putExtra("back-to-details", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    subject(c.get()).setText("c");
    back(c);
    assertEquals(1, RecordingListTest.recording(app, id).getStatus());
    Intent details = shadowOf(c.get()).getNextStartedActivity();
    assertEquals(RecordingDetailsActivity.class.getName(), details.getComponent().getClassName());
    assertEquals(id, details.getIntExtra("id", -1));
    assertTrue(details.getBooleanExtra("back-to-main", false));
  }
}
