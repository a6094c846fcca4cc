package com.prilavio.toolrecordercallcore.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.SwitchCompat;
import android.widget.CheckBox;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.AutosaveChooser;
import com.prilavio.toolrecordercallcore.ContactActivity;
import com.prilavio.toolrecordercallcore.FakeContactsProvider;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.builtin.BuiltInRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingModeTest {

  private Application app;
  private SharedPreferences prefs;
  private int updates;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    SettingsScreensTest.freshProcess();
    ReflectionHelpers.setStaticField(BuiltInRecorder.class, "instance", null);
    // The service reloads its recording settings on this broadcast.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updates++;
      }
    }, new IntentFilter("solsalia.callrecorder.custom.intent.REC_SETTINGS_UPDATE"));
  }

  @After
  public void tearDown() {
    // Keeps the maker this test chose out of later tests.
    ReflectionHelpers.setStaticField(BuiltInRecorder.class, "instance", null);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }

  /** Settings → the recording mode entry → the screen it starts. */
  private RecordingModePreferenceActivity openModeScreen() {
    MainPreferencesActivity settings = SettingsScreensTest.openSettings(app);
    SettingsScreensTest.home(settings).findPreference("recording_mode_screen").performClick();
    Intent intent = shadowOf(settings).getNextStartedActivity();
    return Robolectric.buildActivity(RecordingModePreferenceActivity.class, intent).setup().get();
  }

  private static PreferenceFragmentCompat page(RecordingModePreferenceActivity a) {
    a.getSupportFragmentManager().executePendingTransactions();
    return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
  }

  @Test
  public void switchBetweenAutomaticAndManual() {
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    FakeContactsProvider.install();
    FakeContactsProvider.add(7, "Ann", "ann-key", "5550101");
    AutosaveChooser.create(app, "contacts_to_record", new RecordingsManager(app)).addLookupKey("ann-key");

    RecordingModePreferenceActivity a = openModeScreen();
    idle();
    updates = 0;
    SwitchCompat mode = (SwitchCompat) a.findViewById(R.id.recording_mode_ui_switch);
    assertTrue(mode.isChecked());
    assertEquals(app.getString(R.string.automatic_mode), a.getTitle().toString());
    AutomaticRecordingPreferenceFragment auto = (AutomaticRecordingPreferenceFragment) page(a);
    assertEquals(String.format(app.getString(R.string.contacts_will_be_recorded), 1), auto.findPreference("contacts_to_record").getSummary().toString());
    auto.findPreference("contacts_to_record").performClick();
    Intent list = shadowOf(a).getNextStartedActivity();
    assertEquals(ContactActivity.class.getName(), list.getComponent().getClassName());
    assertEquals("contacts_to_record", list.getStringExtra("type"));

    // Record everyone but the ignore list.
    TwoStatePreference recordAll = (TwoStatePreference) auto.findPreference("record_contacts_switch");
    recordAll.performClick();
    assertTrue(recordAll.isChecked() && auto.findPreference("contacts_to_ignore").isEnabled());
    assertEquals("0", prefs.getString("default_mode", null));
    // Going back asks first.
    recordAll.performClick();
    press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertFalse(recordAll.isChecked());
    assertEquals("2", prefs.getString("default_mode", null));
    auto.findPreference("auto_speaker_ui").performClick();
    assertTrue(prefs.getBoolean("auto_speaker", false));
    idle();
    assertEquals(3, updates);

    // Manual: its own page, the service told.
    int before = updates;
    mode.setChecked(false);
    idle();
    assertEquals(0, prefs.getInt("recording_mode", -1));
    assertEquals("1", prefs.getString("default_mode", null));
    assertEquals(app.getString(R.string.manual_mode), a.getTitle().toString());
    assertTrue(updates > before);
    ManualRecordingPreferencesFragment manual = (ManualRecordingPreferencesFragment) page(a);
    // Overlay controls are on by default in manual mode: the permission to draw over apps is asked.
    assertTrue(((TwoStatePreference) manual.findPreference("overlay_controls_ui")).isChecked());
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
    manual.findPreference("auto_speaker_ui").performClick();
    assertTrue(prefs.getBoolean("auto_speaker_manual_mode", false));
    assertTrue(prefs.getBoolean("auto_speaker", false));
    assertEquals(String.format(app.getString(R.string.contacts_will_be_recorded), 1), manual.findPreference("contacts_to_record").getSummary().toString());
    manual.findPreference("shake_to_record").performClick();
    assertEquals(ShakePreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

    // Back to automatic: each mode keeps its own auto-speaker value.
    mode.setChecked(true);
    idle();
    assertEquals(1, prefs.getInt("recording_mode", -1));
    assertTrue(prefs.getBoolean("auto_speaker_ui", false));
    assertTrue(page(a) instanceof AutomaticRecordingPreferenceFragment);
  }

  @Test
  public void builtInRecorderDialogs() {
    // A maker whose phone app records calls itself (the code's own hidden name for it).
    ShadowBuild.setManufacturer(SettingsUtil.rot13Prefix("KVNBZVLN_CONNECTION_DEVICE_LAUNCH", 6));
    RecordingModePreferenceActivity a = openModeScreen();
    AutomaticRecordingPreferenceFragment auto = (AutomaticRecordingPreferenceFragment) page(a);
    TwoStatePreference builtIn = (TwoStatePreference) auto.findPreference("built_in_recorder");
    assertTrue(builtIn.isVisible());

    // Cancel leaves the automatic mode.
    builtIn.performClick();
    press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    assertFalse(builtIn.isChecked());
    assertEquals(1, prefs.getInt("recording_mode", 1));

    builtIn.performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    ((CheckBox) ask.findViewById(R.id.cb_managed_built_in_recorder)).setChecked(true);
    idle();
    int before = updates;
    press(ask, DialogInterface.BUTTON_POSITIVE);
    assertTrue(builtIn.isChecked());
    assertEquals(2, prefs.getInt("recording_mode", -1));
    assertTrue(((TwoStatePreference) auto.findPreference("managed_built_in_recorder")).isChecked());
    assertEquals(app.getString(R.string.built_in_mode), a.getTitle().toString());
    assertEquals(before + 1, updates);
    // Then the phone's own call-recording settings.
    press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    Intent phone = shadowOf(a).getNextStartedActivity();
    assertEquals("com.android.phone", phone.getComponent().getPackageName());
    assertEquals(BuiltInRecorder.getInstance(app).getActivityName(), phone.getComponent().getClassName());

    // Turning it off returns to automatic at once.
    builtIn.performClick();
    assertFalse(builtIn.isChecked());
    assertEquals(1, prefs.getInt("recording_mode", -1));
    assertFalse(auto.findPreference("managed_built_in_recorder").isEnabled());
  }

  @Test
  public void shakeIsAProFeature() {
    RecordingModePreferenceActivity a = openModeScreen();
    ((SwitchCompat) a.findViewById(R.id.recording_mode_ui_switch)).setChecked(false);
    idle();
    ((ManualRecordingPreferencesFragment) page(a)).findPreference("shake_to_record").performClick();
    ShakePreferenceActivity shake = Robolectric.buildActivity(ShakePreferenceActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    ShakePreferenceFragment f = (ShakePreferenceFragment) shake.getSupportFragmentManager().findFragmentById(R.id.shakeFragment);
    assertFalse(f.findPreference("shake_enable_ui").isEnabled());
    assertFalse(f.findPreference("shake_sensitivity").isEnabled());
    f.findPreference("get_auto_call_recorder_pro").performClick();
    AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.redirect_to_google_play), shadowOf(store).getMessage().toString());
    press(store, DialogInterface.BUTTON_POSITIVE);
    assertEquals(AppConfig.getEnvironment().getRedirectUrl(), shadowOf(shake).getNextStartedActivity().getDataString());
  }
}
