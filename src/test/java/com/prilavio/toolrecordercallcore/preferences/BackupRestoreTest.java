package com.prilavio.toolrecordercallcore.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.LayoutResolver;
import com.prilavio.toolrecordercallcore.RecordingEntry;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.cloud.RecordingBackup;
import com.prilavio.toolrecordercallcore.cloud.SyncService;
import com.prilavio.toolrecordercallcore.introscreen.IntroPageManager;
import com.prilavio.toolrecordercallcore.introscreen.IntroductionActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    SettingsScreensTest.freshProcess();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The sync service doing the work an app's request asked for. */
  private void runSync(Intent request) {
    assertEquals(SyncService.class.getName(), request.getComponent().getClassName());
    SyncService service = Robolectric.buildService(SyncService.class, request).create().get();
    ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, request));
  }

  private List<String> inboxNumbers() {
    RecordingsManager db = new RecordingsManager(app, 1);
    try {
      List<String> numbers = new ArrayList<>();
      for (RecordingEntry r : db.getInboxPage()) {
        numbers.add(r.getPhoneNumber());
      }
      return numbers;
    } finally {
      db.closeDatabase();
    }
  }

  @Test
  public void backupThenRestoreFromTheIntro() throws Exception {
    // Two recordings; the backup keeps each file's path below the recording folder.
    File folder = new File(app.getFilesDir(), "CallRecordings");
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("recording_path", folder.getPath()).commit();
    RecordingsManager db = new RecordingsManager(app, 1);
    for (int i = 1; i <= 2; i++) {
      File audio = new File(folder, "calls/" + i + ".amr");
      audio.getParentFile().mkdirs();
      Files.write(audio.toPath(), new byte[] {1, 2, 3});
      db.addRecordingWithDate("n", audio.getPath(), "555010" + i, i, "", 0, new Date(1700000000000L + i * 100000L), -1, 0);
    }
    db.closeDatabase();

    // Settings → More options → Backup writes the backup file.
    MainPreferencesActivity settings = SettingsScreensTest.openSettings(app);
    BasePreferenceFragment more = SettingsScreensTest.openScreen(settings, "more_options_screen");
    assertFalse(RecordingBackup.backupExists());
    more.findPreference("backup").performClick();
    runSync(shadowOf(app).getNextStartedService());
    assertTrue(RecordingBackup.backupExists());

    // A second backup asks before overwriting.
    more.findPreference("backup").performClick();
    settings.getSupportFragmentManager().executePendingTransactions();
    DialogFragment overwrite = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("backup_override");
    AlertDialog ask = (AlertDialog) overwrite.getDialog();
    assertEquals(app.getString(R.string.overwrite_backup), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(6, shadowOf(app).getNextStartedService().getIntExtra("action", -1));

    // A fresh install: no recordings, the backup still on the card.
    app.deleteDatabase("recordings.db");
    assertTrue(inboxNumbers().isEmpty());

    // The first-run intro offers the restore.
    Intent toIntro = new Intent(app, IntroductionActivity.class).putExtra("intro_set_type", 0);
    IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, toIntro).setup().get();
    IntroPageManager pages = intro.introManager;
    int restorePage = pages.indexOfPageType(LayoutResolver.LayoutKey.RESTORE_RECORDING_LIST_INTRO);
    assertTrue(restorePage >= 0);
    android.support.v4.view.ViewPager pager = ReflectionHelpers.getField(intro, "viewPager");
    pager.setCurrentItem(restorePage);
    idle();
    View restore = pages.getRestorePage().getView().findViewById(R.id.button_restore_recording_list);
    restore.performClick();
    intro.getSupportFragmentManager().executePendingTransactions();
    AlertDialog confirm = (AlertDialog) ((DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("restore")).getDialog();
    assertEquals(app.getString(R.string.confirm_restore), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(restore.isEnabled());
    Intent request = shadowOf(app).getNextStartedService();
    assertEquals(7, request.getIntExtra("action", -1));
    runSync(request);
    List<String> numbers = inboxNumbers();
    assertEquals(2, numbers.size());
    assertTrue(numbers.contains("5550101") && numbers.contains("5550102"));
  }
}
