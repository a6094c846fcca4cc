package com.prilavio.toolrecordercallcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.introscreen.IntroductionActivity;
import com.prilavio.toolrecordercallcore.presets.AudioPresets;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  private List<String> tables() {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("recordings.db").getPath(), null,
        SQLiteDatabase.OPEN_READONLY);
    List<String> names = new ArrayList<>();
    try (Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null)) {
      while (c.moveToNext()) {
        names.add(c.getString(0));
      }
    }
    assertEquals(145, db.getVersion());
    db.close();
    return names;
  }

  /** The Application (run before this test, as Android runs it) sets up a fresh install. */
  @Test
  public void processStartSetsUpAFreshInstall() {
    assertEquals(1, prefs.getInt("app-version", 0));
    assertTrue(prefs.getBoolean("player_low_level", false));
    assertTrue(tables().containsAll(Arrays.asList("recordings", "settings", "contacts_to_record",
        "contacts_to_ignore", "contacts_to_autosave", "contacts_alerts")));
    // The new tables need no contact upgrade, so the utility service is not started.
    assertTrue(prefs.getBoolean("db-upgrade-contacts-to-ignore-flag", false));
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(35, prefs.getInt("device-version-sdk", 0));
    // The free edition writes no edition marker.
    assertFalse(new File(Environment.getExternalStorageDirectory(), ".appliqato").exists());
  }

  /** A later start after a database and an Android upgrade, with a saved language. */
  @Test
  public void processRestartUpgradesAndAppliesTheSavedLanguage() throws Exception {
    Locale before = Locale.getDefault();
    File path = app.getDatabasePath("recordings.db");
    path.delete();
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
    old.execSQL("create table recordings(Id integer PRIMARY KEY, Status integer default 0)");
    old.setVersion(144);
    old.close();
    prefs.edit().putString("language_selected", "de").putBoolean("db-upgrade-contacts-to-record-flag", false)
        .putInt("device-version-sdk", 27).putString("presets_list", "7").commit();
    try {
      // The preset set is a process-wide singleton; each Robolectric test has a new Application.
      Field presets = AudioPresets.class.getDeclaredField("instance");
      presets.setAccessible(true);
      presets.set(null, null);
      app.onCreate();

      assertEquals("de", Locale.getDefault().getLanguage());
      assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
      Intent service = shadowOf(app).getNextStartedService();
      assertEquals(UtilsIntentService.class.getName(), service.getComponent().getClassName());
      assertEquals(8, service.getIntExtra("action", 0));
      assertEquals(35, prefs.getInt("device-version-sdk", 0));
      assertEquals("0", prefs.getString("presets_list", null));
      SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
      try (Cursor c = db.rawQuery("select RecordingMode, RecordingFileLocation from recordings", null)) {
        assertEquals(2, c.getColumnCount());
      }
      assertEquals(145, db.getVersion());
      db.close();
    } finally {
      Locale.setDefault(before);
    }
  }

  /**
   * Job 6: the launcher hands a fresh install to the intro; after it the main screen opens, with
   * the build warning of a non-debuggable build that no check has marked active over it.
   */
  @Test
  public void freshInstallStartsToTheIntroAndThenTheMainScreenWithTheBuildWarning() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity main = start(launch);
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(0, next.getIntExtra("intro_set_type", -1));
    assertTrue(main.isFinishing());

    shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
        PackageManager.GET_PERMISSIONS).requestedPermissions);
    Activity intro = start(next);
    View nextButton = intro.findViewById(R.id.btn_next);
    for (int i = 0; i < 10 && !intro.isFinishing(); i++) {
      nextButton.performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(intro.isFinishing());
    Intent back = shadowOf(intro).getNextStartedActivity();
    assertEquals(AppConfig.serviceClass.getName(), back.getComponent().getClassName());
    main = start(back);
    assertFalse(main.isFinishing());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("DUEBUG CHECK IS NOT WORKING"));
  }

  private static Activity start(Intent intent) throws Exception {
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }
}
