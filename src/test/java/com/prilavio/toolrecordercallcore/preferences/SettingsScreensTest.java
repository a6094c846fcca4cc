package com.prilavio.toolrecordercallcore.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.widget.ListView;

import com.prilavio.toolrecordercall.CallRecorderService;
import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AboutActivity;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.ContactActivity;
import com.prilavio.toolrecordercallcore.DirectoryPicker;
import com.prilavio.toolrecordercallcore.LanguageSettingsActivity;
import com.prilavio.toolrecordercallcore.RecordingNotification;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.presets.AudioPresets;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

  private Application app;
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    freshProcess();
  }

  /** The app keeps what it read in statics (bound to the Application); a fresh process starts without them. */
  public static void freshProcess() {
    for (String f : new String[] {"cachedServiceRun", "cachedBlockRecording", "cachedServiceRunLastState"}) {
      ReflectionHelpers.setStaticField(AppConfig.class, f, null);
    }
    ReflectionHelpers.setStaticField(RecordingNotification.class, "instance", null);
    ReflectionHelpers.setStaticField(AudioPresets.class, "instance", null);
  }

  /** Settings as the inbox's menu opens it. */
  public static MainPreferencesActivity openSettings(Context context) {
    return Robolectric.buildActivity(MainPreferencesActivity.class,
        new Intent(context, MainPreferencesActivity.class)).setup().get();
  }

  public static MainPreferenceFragment home(MainPreferencesActivity a) {
    return (MainPreferenceFragment) a.getSupportFragmentManager().findFragmentByTag("main-preference-fragment");
  }

  /** Opens a nested screen the way a tap on it does; returns the page fragment. */
  public static BasePreferenceFragment openScreen(MainPreferencesActivity a, String key) {
    home(a).findPreference(key).performClick();
    a.getSupportFragmentManager().executePendingTransactions();
    shadowOf(Looper.getMainLooper()).idle();
    return (BasePreferenceFragment) a.getSupportFragmentManager().findFragmentByTag(key);
  }

  private Intent clickForActivity(MainPreferencesActivity a, String key) {
    shadowOf(app).clearNextStartedActivities();
    shadowOf(a).clearNextStartedActivities();
    home(a).findPreference(key).performClick();
    Intent i = shadowOf(a).getNextStartedActivity();
    return i != null ? i : shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void settingsHome() {
    MainPreferencesActivity a = openSettings(app);
    MainPreferenceFragment f = home(a);
    assertEquals(a.getString(R.string.settings), a.getTitle().toString());

    // Turning the service off asks first; Yes stores it.
    TwoStatePreference run = (TwoStatePreference) f.findPreference("service_run");
    assertTrue(run.isEnabled() && run.isChecked());
    run.performClick();
    assertTrue(run.isChecked());
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(a.getString(R.string.are_you_sure_turn_off_automatic_recording), shadowOf(ask).getMessage().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(run.isChecked());
    assertFalse(prefs.getBoolean("service_run", true));
    run.performClick();
    assertTrue(prefs.getBoolean("service_run", false));

    // The upgrade entry: the store dialog, whose OK opens the pro edition's store page.
    f.findPreference("get_auto_call_recorder_pro_2").performClick();
    AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(a.getString(R.string.redirect_to_google_play), shadowOf(store).getMessage().toString());
    store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AppConfig.getEnvironment().getRedirectUrl(), shadowOf(a).getNextStartedActivity().getDataString());

    Intent share = clickForActivity(a, "share_auto_call_recorder");
    Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(AppConfig.getEnvironment().getShareUrl()));

    assertEquals(RecordingModePreferenceActivity.class.getName(), clickForActivity(a, "recording_mode_screen").getComponent().getClassName());
    assertEquals(ShakePreferenceActivity.class.getName(), clickForActivity(a, "shake").getComponent().getClassName());
    assertEquals(AboutActivity.class.getName(), clickForActivity(a, "about").getComponent().getClassName());
    assertTrue(clickForActivity(a, "terms_of_use").getDataString().endsWith("call-recorder-terms-of-use"));
    assertTrue(clickForActivity(a, "privacy_policy").getDataString().endsWith("call-recorder-privacy-policy"));

    // No cloud linked yet: the choice of cloud service.
    f.findPreference("cloud_dropbox").performClick();
    assertEquals(a.getString(R.string.select_cloud_service), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

    f.findPreference("copy_device_info").performClick();
    ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertTrue(clip.getPrimaryClip().getItemAt(0).getText().length() > 0);
    assertEquals("1", f.findPreference("app_version").getSummary().toString());

    // Each nested screen opens with its title; back returns to the home page.
    String[][] screens = {{"recording_screen", a.getString(R.string.recording_section_name)},
        {"more_options_screen", a.getString(R.string.more_options)}, {"view_screen", a.getString(R.string.SettingsView)},
        {"notifications_screen", a.getString(R.string.notifications)}, {"storage_screen", a.getString(R.string.storage)},
        {"running_screen", a.getString(R.string.running)}, {"player_screen", a.getString(R.string.player)},
        {"contact_filter_screen", a.getString(R.string.alerts)}};
    for (String[] s : screens) {
      BasePreferenceFragment page = openScreen(a, s[0]);
      assertEquals(s[0], page.getPreferenceScreen().getKey());
      assertEquals(s[1], a.getTitle().toString());
      a.onBackPressed();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(a.getString(R.string.settings), a.getTitle().toString());
      assertTrue(home(a).isVisible());
    }
  }

  @Test
  public void serviceSwitchDisabledWhileTheOtherEditionBlocksRecording() throws Exception {
    PackageInfo pro = new PackageInfo();
    pro.packageName = AppConfig.getEnvironment().getProPackageName();
    pro.firstInstallTime = 1000L;
    shadowOf(app.getPackageManager()).installPackage(pro);
    File marker = new File(Environment.getExternalStorageDirectory(), ".appliqato/.callrecorder/proinstalled.txt");
    marker.getParentFile().mkdirs();
    assertTrue(marker.createNewFile() || marker.exists());
    marker.setLastModified(5000L);

    TwoStatePreference run = (TwoStatePreference) home(openSettings(app)).findPreference("service_run");
    assertFalse(run.isEnabled());
    assertEquals(app.getString(R.string.disabled_because_pro_is_also_installed), run.getSummary().toString());
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }

  /** What a list dialog does with the row the user taps. */
  static void choose(BasePreferenceFragment page, String key, String value) {
    ListPreference p = (ListPreference) page.findPreference(key);
    if (p.callChangeListener(value)) {
      p.setValue(value);
    }
    idle();
  }

  /** A device with a removable card: a second app folder on external storage. */
  @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
  public static class ShadowTwoVolumes extends ShadowContextImpl {
    @Implementation
    protected File[] getExternalFilesDirs(String type) {
      File internal = RuntimeEnvironment.getApplication().getExternalFilesDir(type);
      return new File[] {internal, new File(internal.getParentFile(), "card")};
    }
  }

  @Test
  @Config(shadows = ShadowTwoVolumes.class)
  public void storage() {
    MainPreferencesActivity a = openSettings(app);
    BasePreferenceFragment page = openScreen(a, "storage_screen");

    // The larger inbox sizes are behind the store dialog.
    choose(page, "inbox_max_rec_limit", "500");
    assertEquals("100", prefs.getString("inbox_max_rec_limit", null));
    assertEquals(app.getString(R.string.redirect_to_google_play), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // Lowering warns; Cancel puts the old size back, Yes keeps the new one.
    choose(page, "inbox_max_rec_limit", "50");
    AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.decrease_inbox_size_warning), shadowOf(warn).getMessage().toString());
    press(warn, DialogInterface.BUTTON_NEGATIVE);
    assertEquals("100", prefs.getString("inbox_max_rec_limit", null));
    choose(page, "inbox_max_rec_limit", "50");
    press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(50, SettingsUtil.getInboxMaxLimit(app));
    assertEquals("50", page.findPreference("inbox_max_rec_limit").getSummary().toString());

    // The SD card, after its warning.
    choose(page, "recording_sd", "1");
    press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals("1", prefs.getString("recording_sd", null));
    assertFalse(page.findPreference("recording_path").isEnabled());
    assertEquals(SettingsUtil.getSdCardRecordingsDir(app), page.findPreference("recording_path").getSummary().toString());
    choose(page, "recording_sd", "0");
    assertTrue(page.findPreference("recording_path").isEnabled());

    // The folder picker: browse into a folder, up, choose.
    File root = Environment.getExternalStorageDirectory();
    new File(root, "music").mkdirs();
    new File(root, "rec").mkdirs();
    page.findPreference("recording_path").performClick();
    ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    DirectoryPicker top = Robolectric.buildActivity(DirectoryPicker.class, pick.intent).setup().get();
    ListView list = (ListView) top.findViewById(R.id.directory_picker_list);
    shadowOf(list).populateItems();
    int rec = -1;
    for (int i = 0; i < list.getCount(); i++) {
      if ("rec".equals(list.getItemAtPosition(i))) rec = i;
    }
    shadowOf(list).performItemClick(rec);
    ShadowActivity.IntentForResult into = shadowOf(top).getNextStartedActivityForResult();
    assertEquals(new File(root, "rec").getAbsolutePath(), into.intent.getStringExtra("startDir"));
    top.findViewById(R.id.directory_picker_up).performClick();
    assertEquals(root.getParent(), shadowOf(top).getNextStartedActivityForResult().intent.getStringExtra("startDir"));
    DirectoryPicker inner = Robolectric.buildActivity(DirectoryPicker.class, into.intent).setup().get();
    inner.findViewById(R.id.directory_picker_choose).performClick();
    assertTrue(inner.isFinishing());
    shadowOf(top).receiveResult(into.intent, shadowOf(inner).getResultCode(), shadowOf(inner).getResultIntent());
    assertTrue(top.isFinishing());
    // (Robolectric's receiveResult matches intents without their extras, and all pickers' intents look alike.)
    ReflectionHelpers.callInstanceMethod(a, "onActivityResult", ClassParameter.from(int.class, pick.requestCode),
        ClassParameter.from(int.class, shadowOf(top).getResultCode()), ClassParameter.from(Intent.class, shadowOf(top).getResultIntent()));
    String chosen = new File(root, "rec").getAbsolutePath() + "/CallRecordings";
    assertEquals(chosen, prefs.getString("recording_path", null));
    assertEquals(chosen, page.findPreference("recording_path").getSummary().toString());

    // Reset of the folder.
    page.findPreference("reset_recording_path").performClick();
    press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(SettingsUtil.DEFAULT_RECORDING_PATH, prefs.getString("recording_path", null));
    assertEquals("0", prefs.getString("recording_sd", null));
  }

  @Test
  public void runningAndPlayer() {
    MainPreferencesActivity a = openSettings(app);
    BasePreferenceFragment running = openScreen(a, "running_screen");
    // Background run: the service is asked to set its foreground state again, and keeps it.
    running.findPreference("run_in_the_background").performClick();
    assertTrue(prefs.getBoolean("run_in_the_background", false));
    Intent update = shadowOf(app).getNextStartedService();
    assertEquals("solsalia.callrecorder.custom.intent.FOREGROUND_UPDATE", update.getAction());
    CallRecorderService service = Robolectric.buildService(CallRecorderService.class, update).create().startCommand(0, 1).get();
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    assertFalse(shadowOf(service).isForegroundStopped());
    running.findPreference("run_in_the_background").performClick();
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    assertTrue(shadowOf(service).isForegroundStopped());
    // Battery optimisation: the system's request screen for this app; the switch follows the system.
    running.findPreference("ignoring_battery_optimizations").performClick();
    Intent battery = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    assertEquals("package:" + app.getPackageName(), battery.getDataString());
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    running.onPause();
    running.onResume();
    assertTrue(((TwoStatePreference) running.findPreference("ignoring_battery_optimizations")).isChecked());
    // No autostart manager on this device.
    assertNull(running.findPreference("autostart_settings"));
    a.onBackPressed();
    idle();

    BasePreferenceFragment player = openScreen(a, "player_screen");
    TwoStatePreference external = (TwoStatePreference) player.findPreference("external_player");
    external.performClick();
    assertFalse(external.isChecked());
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.are_you_sure_external_player), shadowOf(ask).getMessage().toString());
    press(ask, DialogInterface.BUTTON_POSITIVE);
    assertTrue(external.isChecked() && prefs.getBoolean("external_player", false));
    assertFalse(player.findPreference("player_low_level").isEnabled());
    external.performClick();
    assertTrue(player.findPreference("player_low_level").isEnabled());
    player.findPreference("player_low_level").performClick();
    assertEquals("player-simple", prefs.getString("audio-player-impl", null));
    player.findPreference("player_low_level").performClick();
    assertEquals("player-custom", prefs.getString("audio-player-impl", null));
    // The background player is a pro option: not offered in this edition.
    assertNull(player.findPreference("background_player"));
  }

  @Test
  public void viewNotificationsAndContactFilter() {
    MainPreferencesActivity a = openSettings(app);
    BasePreferenceFragment view = openScreen(a, "view_screen");
    assertEquals(app.getString(R.string.system_default), view.findPreference("language_change").getSummary().toString());
    shadowOf(app).clearNextStartedActivities();
    view.findPreference("language_change").performClick();
    assertEquals(LanguageSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // A new theme restarts the app: the launch screen starts again and settings close.
    choose(view, "app-theme", "1");
    assertEquals(AppConfig.getEnvironment().getLaunchActivityClass().getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertTrue(a.isFinishing());
    assertEquals("1", prefs.getString("app-theme", null));

    a = openSettings(app);
    BasePreferenceFragment notifications = openScreen(a, "notifications_screen");
    final List<String> heard = new ArrayList<>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heard.add(intent.getAction());
      }
    }, new IntentFilter("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION"));
    notifications.findPreference("newcall_status_notification").performClick();
    idle();
    assertEquals(1, heard.size());
    assertFalse(prefs.getBoolean("newcall_status_notification", true));
    assertFalse(notifications.findPreference("newcall_notification_caller_image").isEnabled());
    notifications.findPreference("newcall_status_notification").performClick();
    assertTrue(notifications.findPreference("newcall_notification_caller_image").isEnabled());
    notifications.findPreference("newcall_notification_caller_image").performClick();
    assertFalse(prefs.getBoolean("newcall_notification_caller_image", true));
    a.onBackPressed();
    idle();

    BasePreferenceFragment filter = openScreen(a, "contact_filter_screen");
    shadowOf(app).clearNextStartedActivities();
    filter.findPreference("spam_contacts").performClick();
    Intent spam = shadowOf(app).getNextStartedActivity();
    assertEquals(ContactActivity.class.getName(), spam.getComponent().getClassName());
    assertEquals("contacts_list_spam", spam.getStringExtra("type"));
    filter.findPreference("reminder_contacts").performClick();
    assertEquals("contacts_list_alert", shadowOf(app).getNextStartedActivity().getStringExtra("type"));
  }
}
