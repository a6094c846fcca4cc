package com.prilavio.toolrecordercallcore.introscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.prilavio.toolrecordercall.MainActivity;
import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.LayoutResolver.LayoutKey;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.cloud.RecordingBackup;
import com.prilavio.toolrecordercallcore.cloud.SyncService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {

  private static final String[] RECORDING = {Manifest.permission.RECORD_AUDIO,
      Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
      Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CALL_LOG};

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  /** Starts the launcher screen as Android does and returns the intent it hands on. */
  private Intent launch() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    assertTrue(main.isFinishing());
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
    return next;
  }

  private static void click(android.view.View view) {
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Main screen → intro set 0 → AGREE, permissions (45), theme, back one, DONE → main screen. */
  @Test
  public void firstRunGoesThroughTheIntroToTheMainScreen() {
    Intent toIntro = launch();
    assertEquals(0, toIntro.getIntExtra("intro_set_type", -1));
    ActivityController<IntroductionActivity> controller =
        Robolectric.buildActivity(IntroductionActivity.class, toIntro).setup();
    IntroductionActivity intro = controller.get();
    IntroPageManager pages = intro.introManager;
    Button next = intro.findViewById(R.id.btn_next);
    assertEquals(intro.getString(R.string.agree), next.getText().toString());

    click(next);
    assertTrue(prefs.getBoolean("user_agree_to_terms", false));
    assertEquals(pages.indexOfPageType(LayoutKey.PERMISSIONS_INTRO), intro.viewPager.getCurrentItem());
    assertFalse(next.isEnabled());

    click(intro.findViewById(R.id.button_give_permissions));
    ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
    assertEquals(45, request.requestCode);
    controller.pause();
    assertFalse(intro.isFinishing());
    shadowOf(app).grantPermissions(request.requestedPermissions);
    intro.onRequestPermissionsResult(45, request.requestedPermissions, new int[request.requestedPermissions.length]);
    controller.resume();
    assertTrue(next.isEnabled());
    assertFalse(intro.findViewById(R.id.button_give_permissions).isEnabled());

    click(next);
    assertEquals(pages.indexOfPageType(LayoutKey.THEME_INTRO), intro.viewPager.getCurrentItem());
    assertEquals(intro.getString(R.string.finish), next.getText().toString());
    intro.onBackPressed();
    assertFalse(intro.isFinishing());
    assertEquals(pages.indexOfPageType(LayoutKey.PERMISSIONS_INTRO), intro.viewPager.getCurrentItem());
    click(next);
    click(intro.findViewById(R.id.theme_classic_image));
    assertEquals("1", prefs.getString("app-theme", null));

    click(next);
    assertTrue(intro.isFinishing());
    Intent toMain = shadowOf(intro).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
  }

  /**
   * A process start that upgrades a database of version 141 asks for the partial intro; its set
   * has no page in this edition, so the launcher stays on the main screen and the flag is cleared.
   */
  @Test
  public void upgradeFrom141StaysOnTheMainScreen() {
    shadowOf(app).grantPermissions(RECORDING);
    RecordingsManager db = new RecordingsManager(app, 1);
    db.addRecordingNow("", "/sdcard/a.amr", "5551111", 0, "");
    db.addRecordingNow("", "/sdcard/b.amr", "5552222", 0, "");
    db.closeDatabase();
    SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath("recordings.db").getPath(), null, 0);
    old.execSQL("alter table recordings drop column RecordingMode");
    old.execSQL("alter table recordings drop column RecordingFileLocation");
    old.setVersion(141);
    old.close();
    prefs.edit().putBoolean("user_agree_to_terms", true).commit();
    app.onCreate();
    assertTrue(prefs.getBoolean("show_partial_intro", false));

    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    assertFalse(main.isFinishing());
    assertNull(shadowOf(main).getNextStartedActivity());
    assertFalse(prefs.getBoolean("show_partial_intro", true));
  }

  /**
   * The call-log page stays out while call recording is enabled; the restore page comes in only
   * with a backup, and its dialog restores (sync 7) and turns SKIP into NEXT.
   */
  @Test
  public void pageSetFollowsCallRecordingAndBackup() throws Exception {
    shadowOf(app).grantPermissions(RECORDING);
    IntroductionActivity plain = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
    assertEquals(-1, plain.introManager.indexOfPageType(LayoutKey.CALL_LOG_PERMISSION_INTRO));
    assertEquals(-1, plain.introManager.indexOfPageType(LayoutKey.RESTORE_RECORDING_LIST_INTRO));

    File backup = new File(Environment.getExternalStorageDirectory(), ".appliqato/.callrecorder/backup/recs.bak");
    backup.getParentFile().mkdirs();
    assertTrue(backup.createNewFile() && RecordingBackup.backupExists());
    IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
    int restore = intro.introManager.indexOfPageType(LayoutKey.RESTORE_RECORDING_LIST_INTRO);
    assertEquals(intro.introManager.indexOfPageType(LayoutKey.THEME_INTRO) - 1, restore);
    Button next = intro.findViewById(R.id.btn_next);
    click(next);
    click(next);
    assertEquals(restore, intro.viewPager.getCurrentItem());
    assertEquals(intro.getString(R.string.skip), next.getText().toString());

    click(intro.findViewById(R.id.button_restore_recording_list));
    DialogFragment dialog = (DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("restore");
    click(((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    Intent sync = shadowOf(app).getNextStartedService();
    assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
    assertEquals(7, sync.getIntExtra("action", -1));
    assertFalse(intro.findViewById(R.id.button_restore_recording_list).isEnabled());
    assertTrue(prefs.getBoolean("restore_button_disable", false));
    assertEquals(intro.getString(R.string.next), next.getText().toString());
  }
}
