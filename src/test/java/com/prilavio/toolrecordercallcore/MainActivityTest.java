package com.prilavio.toolrecordercallcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.cloud.CloudServiceManager;
import com.prilavio.toolrecordercallcore.cloud.SyncService;
import com.prilavio.toolrecordercallcore.preferences.MainPreferencesActivity;
import com.prilavio.toolrecordercallcore.preferences.RecorderSettingsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

  @Before
  public void setUp() {
    prefs.edit().putBoolean("user_agree_to_terms", true).commit();
    resetCachedSettings();
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
  }

  @After
  public void tearDown() {
    resetCachedSettings();
    ShadowPausedAsyncTask.reset();
  }

  /** AppConfig and CloudServiceManager keep these settings in static fields for the process. */
  private void resetCachedSettings() {
    AppConfig.setServiceRun(app, true);
    AppConfig.setBlockRecordingFlag(app, false);
    new CloudServiceManager(app).setServiceType(-1);
  }

  /** Starts the launcher screen as Android does: the launcher's intent, or a widget's action. */
  private ActivityController<? extends MainActivity> launch(String action) {
    Intent intent = action == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(action);
    intent.setClass(app, AppConfig.serviceClass);
    ActivityController<? extends MainActivity> controller =
        Robolectric.buildActivity(AppConfig.serviceClass.asSubclass(MainActivity.class), intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  private MainActivity start(String action) {
    return launch(action).get();
  }

  private static String title(MainActivity activity) {
    return ((TextView) activity.findViewById(R.id.titleLable)).getText().toString();
  }

  private static RecordingListFragment page(MainActivity activity, int position) {
    return (RecordingListFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
  }

  private static AlertDialog dialogSaying(String message) {
    for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
      if (dialog instanceof AlertDialog && dialog.isShowing()
          && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
        return (AlertDialog) dialog;
      }
    }
    return null;
  }

  /** The launcher opens the main screen: toolbar, Inbox/Saved/More by swipe and by the bottom bar. */
  @Test
  public void mainScreenPagesAndNavigation() {
    MainActivity activity = start(null);
    assertNotNull(activity.getSupportActionBar());
    assertEquals(3, activity.viewPager.getAdapter().getCount());
    assertEquals("Inbox", title(activity));

    activity.viewPager.setCurrentItem(1);
    assertEquals("Saved", title(activity));
    assertEquals(R.id.bottom_menu_saved, activity.bottomNavigation.getSelectedItemId());

    activity.bottomNavigation.setSelectedItemId(R.id.bottom_menu_more);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, activity.viewPager.getCurrentItem());
    assertEquals("More", title(activity));
    MoreFragment more = (MoreFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.viewPager + ":2");
    // A nested screen of the More page opens in the settings screen.
    more.findPreference("recording_screen").performClick();
    MainPreferencesActivity settings = Robolectric.buildActivity(MainPreferencesActivity.class,
        shadowOf(activity).getNextStartedActivity()).setup().get();
    assertTrue(settings.getSupportFragmentManager().findFragmentByTag("recording_screen")
        instanceof RecorderSettingsFragment);
    assertEquals(activity.getString(R.string.recording_section_name), settings.getTitle().toString());
    activity.bottomNavigation.setSelectedItemId(R.id.bottom_menu_inbox);
    assertEquals(0, activity.viewPager.getCurrentItem());
    // Free edition: pro features stay locked.
    assertFalse(AppConfig.shouldShowAutoSavePrompt(activity));
  }

  /** The pager's page hooks reach the pages: dragging, hiding, showing, and pausing after a grant. */
  @Test
  public void pageHooks() {
    MainActivity activity = start(null);
    RecordingListFragment inbox = page(activity, 0);
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    inbox.searchEdit = new TextView(activity);
    inbox.searchEdit.setText("abc");
    imm.showSoftInput(inbox.searchEdit, 0);

    activity.viewPager.beginFakeDrag();
    assertFalse(shadowOf(imm).isSoftInputVisible());
    activity.viewPager.endFakeDrag();

    activity.viewPager.setCurrentItem(1);
    assertNull(inbox.searchEdit);
    View list = inbox.getView().findViewById(R.id.rec_list);
    list.setNestedScrollingEnabled(true);
    activity.viewPager.setCurrentItem(0);
    assertFalse(list.isNestedScrollingEnabled());

    ContactInfoTracker tracker = inbox.syncHelper;
    activity.onRequestPermissionsResult(45, new String[0], new int[0]);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(tracker != inbox.syncHelper);
  }

  /** Inbox header banners: 5 (permission missing) until granted, 30 (multiselect) and 40 (inbox size) until closed. */
  @Test
  public void startupBannersByConditionAndDismiss() {
    MainActivity activity = start(null);
    RecordingListFragment inbox = page(activity, 0);
    assertEquals(5, inbox.adapter.getItemViewType(0));
    assertEquals(2, activity.startupMessages.size());

    // The system grants what the main screen asked for: banner 5 goes.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(45, request.requestCode);
    shadowOf(app).grantPermissions(request.requestedPermissions);
    activity.onRequestPermissionsResult(45, request.requestedPermissions, new int[request.requestedPermissions.length]);
    assertEquals(30, activity.startupMessages.peek().getPriority());

    // Closing the multiselect banner stores its key and drops it.
    activity.startupMessages.peek().createView(null).findViewById(R.id.closeMessage).performClick();
    assertFalse(prefs.getBoolean("multiselect-message-show", true));
    assertTrue(activity.startupMessages.isEmpty());

    // Next start: the inbox-size banner instead, shown until dismissed.
    activity.finish();
    activity = start(null);
    inbox = page(activity, 0);
    assertEquals(40, inbox.adapter.getItemViewType(0));
    activity.startupMessages.peek().createView(null).findViewById(R.id.welcomHeaderButton).performClick();
    assertFalse(WelcomeHeaderPrefs.isWelcomeHeaderShown(activity, WelcomeHeaderPrefs.HEADER_ONE));
    assertTrue(activity.startupMessages.isEmpty());
    activity.finish();
    assertTrue(start(null).startupMessages.isEmpty());
  }

  /** Top banners: 1 (other edition installed) by the edition marker; 50 and 60 by their flags, each until dismissed. */
  @Test
  public void topBannersByConditionAndDismiss() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CALL_LOG);
    prefs.edit().putBoolean("multiselect-message-show", false).putBoolean("welcom_header1", false)
        .putBoolean("bluetooth_message_flag", true).putBoolean("usr_msg_wifi_calling_visible", true).commit();
    MainActivity activity = start(null);
    ViewGroup banner = activity.findViewById(R.id.msgContainer);
    assertEquals(activity.getString(R.string.welcome_list_header_bluetooth), bannerText(banner));
    banner.findViewById(R.id.welcomHeaderButton).performClick();
    assertFalse(prefs.getBoolean("bluetooth_message_flag", true));
    assertEquals(activity.getString(R.string.wifi_calling_message), bannerText(banner));
    banner.findViewById(R.id.welcomHeaderButton).performClick();
    assertFalse(prefs.getBoolean("usr_msg_wifi_calling_visible", true));
    assertEquals(0, banner.getChildCount());
    activity.finish();

    // The pro edition installed before this edition's marker file was written.
    PackageInfo pro = new PackageInfo();
    pro.packageName = AppConfig.getEnvironment().getProPackageName();
    pro.firstInstallTime = 1000L;
    shadowOf(app.getPackageManager()).installPackage(pro);
    File marker = new File(Environment.getExternalStorageDirectory(), ".appliqato/.callrecorder/proinstalled.txt");
    marker.getParentFile().mkdirs();
    marker.createNewFile();
    banner = start(null).findViewById(R.id.msgContainer);
    assertEquals(activity.getString(R.string.disabled_because_pro_is_also_installed), bannerText(banner));
    assertTrue(prefs.getBoolean("block_recording_flag", false));
  }

  private static String bannerText(ViewGroup banner) {
    return ((TextView) banner.findViewById(R.id.welcomHeaderText)).getText().toString();
  }

  /** Recording off: the dialog's Cancel leaves it off, Enable turns the service setting on. */
  @Test
  public void notEnabledDialog() {
    AppConfig.setServiceRun(app, false);
    String text = app.getString(R.string.call_recording_is_not_enabled);
    start(null);
    dialogSaying(text).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(prefs.getBoolean("service_run", true));

    start(null);
    dialogSaying(text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(prefs.getBoolean("service_run", false));
    assertTrue(AppConfig.isServiceRun(app));
    start(null);
    assertNull(dialogSaying(text));
  }

  /** A database upgrade that added the duration column has the main screen start the backfill (action 10). */
  @Test
  public void durationBackfillAfterUpgrade() {
    SettingsUtil.ignoreFlag(true);
    start(null);
    assertTrue(startedUtilsActions().contains(10));
    start(null);
    assertFalse(startedUtilsActions().contains(10));
  }

  private List<Integer> startedUtilsActions() {
    List<Integer> actions = new ArrayList<>();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (UtilsIntentService.class.getName().equals(intent.getComponent().getClassName())) {
        actions.add(intent.getIntExtra("action", -1));
      }
    }
    return actions;
  }

  /** Refresh is offered only with a cloud provider, and starts a sync (SyncService action 1). */
  @Test
  public void refreshStartsSync() {
    Toolbar toolbar = start(null).findViewById(R.id.toolbar);
    assertFalse(toolbar.getMenu().findItem(R.id.action_sync).isVisible());

    prefs.edit().putString("dropbox_auth_key", "key").commit();
    new CloudServiceManager(app).setServiceType(0);
    toolbar = start(null).findViewById(R.id.toolbar);
    MenuItem refresh = toolbar.getMenu().findItem(R.id.action_sync);
    assertTrue(refresh.isVisible());
    shadowOf(app).clearStartedServices();
    toolbar.getMenu().performIdentifierAction(R.id.action_sync, 0);
    Intent sync = shadowOf(app).getNextStartedService();
    assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
    assertEquals(1, sync.getIntExtra("action", -1));
  }

  /** The widget's actions land on their page, at start and through onNewIntent; search is handed on once. */
  @Test
  public void widgetActions() {
    MainActivity activity = start("com.prilavio.widget.saved");
    assertEquals(1, activity.viewPager.getCurrentItem());
    assertEquals(R.id.bottom_menu_saved, activity.bottomNavigation.getSelectedItemId());
    assertFalse(activity.shouldHandleAction(1));

    ActivityController<? extends MainActivity> controller = launch("com.prilavio.widget.inbox");
    activity = controller.get();
    assertEquals(0, activity.viewPager.getCurrentItem());
    controller.newIntent(new Intent(app, AppConfig.serviceClass).setAction("com.prilavio.widget.search.saved"));
    assertEquals(1, activity.viewPager.getCurrentItem());
    assertTrue(activity.shouldHandleAction(1));
    assertFalse(activity.shouldHandleAction(1));
    controller.newIntent(new Intent(app, AppConfig.serviceClass).setAction("com.prilavio.widget.inbox"));
    assertEquals(0, activity.viewPager.getCurrentItem());
    assertEquals(R.id.bottom_menu_inbox, activity.bottomNavigation.getSelectedItemId());
  }

  /** The lists reload on the sync-finished and refresh broadcasts while the screen is resumed. */
  @Test
  public void listsRefreshOnLocalBroadcasts() {
    ActivityController<? extends MainActivity> controller = launch(null);
    RecordingListFragment inbox = page(controller.get(), 0);
    assertEquals(0, inbox.selection.size());

    addRecording("5550001");
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.solsalia.broadcast.sync.finished"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, inbox.selection.size());

    addRecording("5550002");
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.solsalia.broadcast.refresh_recording_list"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, inbox.selection.size());

    controller.pause();
    addRecording("5550003");
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.solsalia.broadcast.refresh_recording_list"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, inbox.selection.size());
  }

  private void addRecording(String number) {
    RecordingsManager db = new RecordingsManager(app);
    db.reopenWritable();
    db.addRecordingNow("call", "/sdcard/CallRecordings/" + number + ".amr", number, 1, "");
    db.closeDatabase();
  }
}
