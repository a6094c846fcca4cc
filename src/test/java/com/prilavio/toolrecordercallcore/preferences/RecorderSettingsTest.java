package com.prilavio.toolrecordercallcore.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.widget.SeekBar;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.presets.PresetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecorderSettingsTest {

  private Application app;
  private SharedPreferences prefs;
  private MainPreferencesActivity activity;
  private RecorderSettingsFragment page;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    SettingsScreensTest.freshProcess();
    activity = SettingsScreensTest.openSettings(app);
    page = (RecorderSettingsFragment) SettingsScreensTest.openScreen(activity, "recording_screen");
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What the list dialog does with the row the user taps. */
  private void choose(String key, String value) {
    ListPreference p = (ListPreference) page.findPreference(key);
    if (p.callChangeListener(value)) {
      p.setValue(value);
    }
    idle();
  }

  private void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }

  private void drag(SeekBar bar, int progress) {
    bar.setProgress(progress);
    shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    idle();
  }

  @Test
  public void manualChoicesReachTheRecorder() {
    choose("audio_source_view", "1");
    assertEquals(1, SettingsUtil.getAudioSource(app));
    assertEquals("Mic", page.findPreference("audio_source_view").getSummary().toString());
    choose("audio_source_view", "0");
    assertEquals(SettingsUtil.getRecorder(app).buildDevicePreset().getSource(), SettingsUtil.getAudioSource(app));

    choose("audio_method_view", "2");
    assertEquals(2, SettingsUtil.getAudioMethod(app));
    assertFalse(Arrays.asList(((ListPreference) page.findPreference("file_type")).getEntries()).contains("3GP"));
    choose("file_type", "2");
    assertEquals(2, SettingsUtil.getFileType(app));
    assertEquals("WAV", page.findPreference("file_type").getSummary().toString());

    // Bluetooth: turning it on waits for the confirmation.
    TwoStatePreference bt = (TwoStatePreference) page.findPreference("bluetooth_switch");
    bt.performClick();
    assertFalse(bt.isChecked());
    press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(bt.isChecked() && prefs.getBoolean("bluetooth_switch", false));

    page.findPreference("boostvolume").performClick();
    assertTrue(prefs.getBoolean("boostvolume", false));

    // Loudness dialog: the level the bar is left at is stored and shown.
    page.findPreference("loudness_level").performClick();
    activity.getSupportFragmentManager().executePendingTransactions();
    idle();
    DialogFragment loud = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loudness_level");
    drag((SeekBar) loud.getDialog().findViewById(R.id.seekBarLoudness), 7);
    assertEquals(7, SettingsUtil.getLoudnessLevel(app));
    assertEquals("7", page.findPreference("loudness_level").getSummary().toString());
  }

  @Test
  public void delayedRecordingAndItsReset() {
    choose("audio_method_view", "1");
    page.findPreference("delayed_recording").performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    drag((SeekBar) dialog.findViewById(R.id.seekBar1), 4);
    assertEquals(2000, SettingsUtil.getDelayCall(app, 0));
    // Shorter than the default asks first.
    drag((SeekBar) dialog.findViewById(R.id.seekBar2), 0);
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.are_you_sure_delayed_recording), shadowOf(ask).getMessage().toString());
    press(ask, DialogInterface.BUTTON_POSITIVE);
    assertEquals(0, SettingsUtil.getDelayCall(app, 1));
    // Reset stores both defaults and keeps the dialog open.
    press(dialog, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(SettingsUtil.getDelayDefault(app, 0), SettingsUtil.getDelayCall(app, 0));
    assertEquals(SettingsUtil.getDelayDefault(app, 1), SettingsUtil.getDelayCall(app, 1));
    assertTrue(dialog.isShowing());
  }

  @Test
  public void automaticConfigurationOffersEveryValidPreset() {
    TwoStatePreference auto = (TwoStatePreference) page.findPreference("automatic_configuration_switch");
    auto.performClick();
    assertTrue(auto.isChecked());
    assertTrue(page.findPreference("presets_list").isEnabled());
    assertFalse(page.findPreference("audio_source_view").isEnabled() || page.findPreference("audio_method_view").isEnabled());
    assertEquals(app.getString(R.string.automatic), page.findPreference("audio_source_view").getSummary().toString());

    PresetManager presets = SettingsUtil.getRecorder(app);
    List<String> valid = new ArrayList<>();
    for (int i = 0; i < presets.getPresetCount(); i++) {
      if (i == 0 || !presets.isPresetEnabled(i)) {
        valid.add(String.valueOf(i));
      }
    }
    ListPreference list = (ListPreference) page.findPreference("presets_list");
    List<String> offered = new ArrayList<>();
    for (CharSequence v : list.getEntryValues()) {
      offered.add(v.toString());
    }
    assertEquals(valid, offered);

    String last = valid.get(valid.size() - 1);
    choose("presets_list", last);
    int index = Integer.parseInt(last);
    assertEquals(presets.getPreset(index).getSource(), SettingsUtil.getAudioSource(app));
    assertEquals(presets.getPreset(index).getMethod(), SettingsUtil.getAudioMethod(app));
    assertEquals(presets.getPreset(index).getFormat(), SettingsUtil.getLoudnessLevel(app));

    // Turning it off asks; Yes hands the source and method back to the user.
    auto.performClick();
    assertTrue(auto.isChecked());
    press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertFalse(auto.isChecked() || prefs.getBoolean("automatic_configuration_switch", true));
    assertTrue(page.findPreference("audio_source_view").isEnabled() && !page.findPreference("presets_list").isEnabled());
  }
}
