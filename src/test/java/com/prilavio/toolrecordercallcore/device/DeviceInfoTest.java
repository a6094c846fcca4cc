package com.prilavio.toolrecordercallcore.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Environment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.builtin.BuiltInRecorder;
import com.prilavio.toolrecordercallcore.preferences.MainPreferencesActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

  private final Application app = RuntimeEnvironment.getApplication();

  private String clipboard() {
    return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
  }

  @Test
  public void copyDeviceInfoPutsTheReportOnTheClipboard() {
    MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class).setup().get();
    PreferenceFragmentCompat screen =
        (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
    screen.findPreference("copy_device_info").performClick();

    String report = clipboard();
    assertTrue(report.contains("Version: "));
    assertTrue(report.contains("Manufacturer: " + Build.MANUFACTURER));
    assertTrue(report.contains("Saved: 0"));
    assertTrue(report.contains("Recording mode: Automatic"));
    assertFalse(report.contains("Call params"));
  }

  @Test
  public void reportTellsTheLastCallAndTheBuiltInRecorder() {
    ReflectionHelpers.setStaticField(BuiltInRecorder.class, "instance", null);
    ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER",
        SettingsUtil.rot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7));
    new File(Environment.getExternalStorageDirectory(), "Call").mkdirs();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("recording_mode", 2).commit();
    // What the recorder stores when a call starts: method 1, source 4, format 2, delays 2.5 s / 1 s.
    DeviceInfo.storeCallSettings(app, 1, 4, 2, -1, 0, 2500, 1000);

    String report = new DeviceInfo(app).buildReport();
    assertTrue(report.contains("Call params: -1142 VC: "));
    assertTrue(report.contains("Delay in: 2.5 out: 1.0"));
    assertTrue(report.contains("Recording mode: Built-in"));
    assertTrue(report.contains("Built-in folder exist: true"));
  }
}
