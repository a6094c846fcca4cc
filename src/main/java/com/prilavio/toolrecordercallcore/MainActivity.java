/*
 * Main screen: it gates entry on the terms agreement, builds a three-page pager (Inbox, Saved,
 * More) kept in step with the bottom navigation, and shows banner messages. Banners come from
 * three priority queues: messages, filled by loadMessages; startup messages, built once by
 * getStartupMessages; and a secondary queue. refreshMessageView and getNextMessage compare queue
 * heads by getPriority, where the lower number wins. onCreate must set titleLabel and
 * bottomNavigation before the pager adapter and handleIntent use them, and must create the message
 * container, queue and factory before loadMessages and refreshMessageView run.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.cloud.SyncService;
import com.prilavio.toolrecordercallcore.messages.BaseMessage;
import com.prilavio.toolrecordercallcore.messages.ErrorMessage;
import com.prilavio.toolrecordercallcore.messages.MessageFactory;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class MainActivity extends AbstractRecordingActivity {

    /**
     * Set in onCreate to the most recently created activity and read by finishInstance.
     */
    private static MainActivity instance;
    ViewPager viewPager;
    protected BottomNavigationView bottomNavigation;
    private MainPagerAdapter pagerAdapter;
    private TextView titleLabel;
    /**
     * Keeps the recording warning from being shown twice by this activity.
     */
    boolean notEnabledDialogShown = false;
    /**
     * Set by the saved-search widget intent and cleared when shouldHandleAction(1) reads it.
     */
    private boolean searchRequested = false;
    private boolean drawerEnabled = true;
    private int currentPage = 0;
    protected ViewGroup messageContainer;
    protected PriorityQueue<BaseMessage> messages;
    protected MessageFactory messageFactory;
    PriorityQueue<BaseMessage> startupMessages;
    private PriorityQueue<BaseMessage> secondaryMessages;


    /**
     * Posts the intro launch with the given mode to the UI thread, then finishes this activity;
     * always returns true.
     */
    private boolean goToIntroAndFinish(final int mode) {
        runOnUiThread(new IntroLaunchRunnable(this, mode));
        finish();
        return true;
    }

    /**
     * Starts UtilsIntentService through SettingsUtil.startServiceCompat with the action id in the
     * "action" extra.
     */
    private void sendUtilsAction(int actionId) {
        getResources();

        Intent serviceIntent = new Intent(this,
                UtilsIntentService.class);
        serviceIntent.putExtra("action", actionId);
        SettingsUtil.startServiceCompat(this, serviceIntent);
    }

    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    /**
     * The non-cancelable auth dialog appears only when a non-empty dropbox_auth_secret is stored.
     */
    private void showCloudAuthDialog() {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        final String secret =
                prefs.getString("dropbox_auth_secret", "");
        if (secret != null && secret.length() > 0) {
            DialogFragment fragment = new CloudAuthDialogFragment();
            fragment.setCancelable(false);
            fragment.show(getSupportFragmentManager(), "Cloud Auth Dialog");
        }
    }

    private void showCallRecordingWarning() {

        // The flag is set before the dialog appears, so a later call in this activity shows
        // nothing even if recording is still off.
        if (!notEnabledDialogShown && !AppConfig.syncRecorderState(this)) {
            notEnabledDialogShown = true;

            PreferenceManager.getDefaultSharedPreferences(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format("%s",
                            getResources().getString(R.string.call_recording_is_not_enabled)))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.enable), new ConfirmDialogClickListener(this))
                    .setNegativeButton(getResources().getString(R.string.cancel), new ResetFlagDialogListener(this));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Built once and then reused; startupMessages is assigned before addMessageIfAllowed runs
     * because that helper adds to the field directly. A null from the factory adds nothing.
     */
    private PriorityQueue<BaseMessage> getStartupMessages() {
        if (startupMessages == null) {
            startupMessages = new PriorityQueue<BaseMessage>();
            final SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(this);
            final MessageFactory factory = new MessageFactory(this);

            if (!PermissionUtils.hasAllPermissions()) {
                addMessageIfAllowed(factory, WelcomeHeaderPrefs.HEADER_THREE.intValue(), 8);
            }

            // The multiselect message defaults to shown; once its preference is false, type 40 is
            // offered instead, gated by header one.
            if (prefs.getBoolean("multiselect-message-show", true)) {
                BaseMessage msg = factory.createMessage(30);
                if (msg != null) {
                    msg.setClickListener(new QueuePollClickListener(this));
                    startupMessages.add(msg);
                }
            } else {
                addMessageIfAllowed(factory, WelcomeHeaderPrefs.HEADER_ONE.intValue(), 40);
            }

            // onRequestPermissionsResult later removes startup messages whose priority is 5 once
            // these permissions are granted.
            if (!PermissionUtils.hasRecordingPermissionsNoContacts(this)) {
                final ErrorMessage msg = (ErrorMessage) factory
                        .createMessage(5);
                if (msg != null) {
                    msg.setFallbackListener(new OptionsClickListener(this));
                    startupMessages.add(msg);
                }
            }
        }
        return startupMessages;
    }

    private PriorityQueue<BaseMessage> getSecondaryMessages() {
        if (secondaryMessages == null) {
            secondaryMessages = new PriorityQueue<BaseMessage>();
        }
        return secondaryMessages;
    }

    private void inflateMainLayout() {

        // Below Lollipop, a failed inflation of the main layout, including NoClassDefFoundError,
        // turns the drawer off and loads the fallback layout; Lollipop and up inflate without a
        // catch.
        if (DeviceInfo.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            try {
                setContentView(R.layout.activity_main);
            } catch (Exception | NoClassDefFoundError e) {
                drawerEnabled = false;
                AppLog.logError("MainActivity",
                        "failed to inflate layout loading layout without drawer", e);
                setContentView(R.layout.activity_main_fallback);
            }
        } else {
            setContentView(R.layout.activity_main);
        }
    }

    /**
     * Without the terms flag, intro mode 0 is started and the activity finishes.
     */
    private void checkTermsAgreement() {
        if (!SettingsUtil.readBooleanPref(this,
                "user_agree_to_terms", false)) {
            goToIntroAndFinish(0);
        } else {
            if (SettingsUtil.readBooleanPref(this, "show_partial_intro", false)) {
                // The flag is cleared before the permission check, so each time it is set the
                // partial intro is considered once.
                SettingsUtil.writeBooleanPref(this, "show_partial_intro", false);
                // Set 1 holds only the call-log page, which IntroPageManager adds only while
                // permissions are missing; an empty set is not opened.
                if (!PermissionUtils.hasAllPermissions()) {
                    goToIntroAndFinish(1);
                }
            }
        }
    }

    private void checkAppIntegrity() {
        
        // Shows an alert when the running package name differs from the one AppConfig reports.
        if (!getPackageName().equals(AppConfig.getPackageName(getApplicationContext()))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("WRONG PACKAGE NAME !!!!! Please check the manifest");
           
            AlertDialog alert = builder.create();
            alert.show();
        }

        
        // FLAG_DEBUGGABLE marks debuggable builds; a non-debuggable build with
        // AppConfig.isActive() false gets a second alert, and both alerts can appear together.
        boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (!isDebuggable && !AppConfig.isActive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("DUEBUG CHECK IS NOT WORKING !!!!! Please enable it and crate a new APK!!!!!!!");
         
            AlertDialog alert = builder.create();
            alert.show();
        }

        
    }

    /**
     * Action 1 is consumed on read: after a search.saved intent the first call returns true and
     * later calls return false until another such intent arrives. Other ids always return false.
     */
    @Override
    public boolean shouldHandleAction(int actionId) {
        switch (actionId) {
            case 1: {
                boolean result = searchRequested;
                searchRequested = false;
                return result;
            }
            default:
                return false;
        }
    }

    /**
     * Returns the head of the startup (0) or secondary (1) queue unless the current message
     * outranks it; e.g. a startup head of priority 8 against a current message of priority 1 gives
     * null, while equal priorities return the head. Needs messages to exist and requestId to be 0
     * or 1, since other ids get a null queue.
     */
    public BaseMessage getNextMessage(int requestId) {
        final PriorityQueue<BaseMessage> queue = getMessageQueue(requestId);
        final BaseMessage result = queue.peek();
        final BaseMessage current = messages.peek();
        if (result != null) {
            if (current != null && result.getPriority() > current.getPriority()) {
                return null;
            }
        }
        return result;
    }


    public PriorityQueue<BaseMessage> getMessageQueue(int requestId) {
        switch (requestId) {
            case 0:
                return getStartupMessages();
            case 1:
                return getSecondaryMessages();
            default:
                return null;
        }
    }

    /**
     * Posts refresh to each page fragment created so far.
     */
    @Override
    protected void refreshList() {
        pagerAdapter.resumeAllFragments();
    }

    /**
     * Appends to messages without clearing it, so repeated calls add the same messages again;
     * reloadMessages clears first. Each message is added only when its condition holds and the
     * factory returns non-null.
     */
    public void loadMessages() {
        getResources();
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);

        boolean isServiceRun = AppConfig.syncRecorderState(this);
        if (isServiceRun) {
            BaseMessage msg = messageFactory.createMessage(1);
            if (msg != null)
                messages.add(msg);
        }
        // The battery-optimization message defaults to visible but is added only when the MIUI
        // permission is needed.
        if (SettingsUtil.readBooleanPref(this, "bat-optimization-message-visible", true)) {
            boolean needsMIUIPermission = SettingsUtil.needsMiuiPermission(this);
            if (needsMIUIPermission) {
                final BaseMessage msg = messageFactory.createMessage(10);
                if (msg != null) {
                    msg.setClickListener(new RecordingQueueClickListener(this));
                    messages.add(msg);
                }
            }
        }

        if (prefs.getBoolean("bluetooth_message_flag", false)) {
            final BaseMessage msg = messageFactory.createMessage(50);
            if (msg != null) {
                msg.setClickListener(new BluetoothMessageClickListener(this));
                messages.add(msg);
            }
        }

        if (prefs.getBoolean("usr_msg_wifi_calling_visible", false)) {
            final BaseMessage msg = messageFactory.createMessage(60);
            if (msg != null) {
                msg.setClickListener(new WifiCallingMessageClickListener(this));
                messages.add(msg);
            }
        }


    }

    public void reloadMessages() {
        messages.clear();
        loadMessages();
        refreshMessageView();
    }

    /**
     * The container is emptied on every call; a tie hides the message, e.g. priority 1 against a
     * startup head of 5 shows it, but 1 against 1 shows nothing. The first call also builds the
     * startup queue.
     */
    public void refreshMessageView() {
        final BaseMessage message = messages.peek();
        final BaseMessage startup = getStartupMessages().peek();
        final BaseMessage secondary = getSecondaryMessages().peek();
        messageContainer.removeAllViews();
        // only shown when it outranks the first message of both other queues
        if (message != null
                && (startup == null || message.getPriority() < startup.getPriority())
                && (secondary == null || message.getPriority() < secondary.getPriority())) {
            messageContainer.addView(message.createView(null));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so an intro redirect is started before any layout work.
        checkTermsAgreement();

        SettingsUtil.enableVoiceCallChecker(this);

        super.onCreate(savedInstanceState);

        // setDefaultValues with readAgain false only writes defaults that have not been applied
        // before.
        if (AppConfig.proFeaturesEnabled) {
            PreferenceManager.setDefaultValues(this, R.xml.preferences_pro, false);
        } else {
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        }

        instance = this;

        AppRater.maybeShow(this);

       
        inflateMainLayout();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        toolbar.setLogo(R.drawable.ic_toolbar_logo);
        titleLabel = (TextView) findViewById(R.id.titleLable);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // titleLabel must be found first, because the adapter constructor sets the title for page
        // 0. The adapter holds 3 fragment slots, so at most three pages fit.
        pagerAdapter = new MainPagerAdapter(this, viewPager, 3);

        Bundle bundle = new Bundle();
        bundle.putInt("type", 0);
        bundle.putString("name", "Inbox");
        pagerAdapter.addPage(RecordingListFragment.class, bundle);
        bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putString("name", "Saved");
        pagerAdapter.addPage(RecordingListFragment.class, bundle);
        // MoreFragment is given the Saved page's bundle (type 1).
        pagerAdapter.addPage(MoreFragment.class, bundle);

        // bottomNavigation must exist before handleIntent, which selects a menu item.
        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavListener(this));

        viewPager.setAdapter(pagerAdapter);


        // Permissions are requested only after the user has agreed to the terms.
        if (SettingsUtil.readBooleanPref(this,
                "user_agree_to_terms", false)) {
            PermissionUtils.requestPermissionsIfNeeded(this);
        }

        handleIntent(getIntent());
        // StartupTask runs on its own thread, off the UI thread.
        new Thread(new StartupTask(this)).start();
        checkAppIntegrity();
        RecordingNotification.getInstance(getApplicationContext()).refreshRecordingNotification();

        if (!AppConfig.isServiceRun(this)) {
            showCallRecordingWarning();
        }

        // The container, queue and factory are created here, before loadMessages and
        // refreshMessageView, which need all three.
        messageContainer = (ViewGroup) findViewById(R.id.msgContainer);
        messages = new PriorityQueue<BaseMessage>();
        messageFactory = new MessageFactory(this);
        loadMessages();
        refreshMessageView();
        // consumePendingCheck decides whether utils action 10 is sent.
        if (SettingsUtil.consumePendingCheck()) {
            sendUtilsAction(10);
        }
        showCloudAuthDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The sync item is added only when the base menu is shown, and is visible only while a
        // cloud service exists and is enabled; onResume invalidates the menu so this is checked
        // again.
        final boolean defaultResult = super.onCreateOptionsMenu(menu);
        if (defaultResult) {
            final MenuItem syncItem = menu.add(0, R.id.action_sync, 10, R.string.refresh);
            if (cloudService != null && cloudService.isEnabled()) {
                syncItem.setVisible(true);
            } else {
                syncItem.setVisible(false);
            }
        }
        return defaultResult;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Widget intents that arrive while the activity exists are routed to a page before the
        // base class handles them.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_search: {
                break;
            }
            case R.id.action_sync: {
                if (cloudService != null && cloudService.isEnabled()) {
                    // Sync starts only when the cloud service is enabled; search needs nothing
                    // here, and both fall through to the base class.
                    SyncService.startSync(this, 1);
                }
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        // Only request code 45 is handled in this override.
        final int RC_REQUEST_PERMISSIONS_CONTACT = 45;

        if (requestCode == RC_REQUEST_PERMISSIONS_CONTACT) {
            Log.d("MainActivity", "Permission request result");
            // Fragments are paused before the permissions are checked.
            pagerAdapter.pauseAllFragments();
            if (PermissionUtils.hasRecordingPermissionsNoContacts(this)) {
                new ProInstallMarker(this).ensureMarkerFile();
                List<BaseMessage> toRemove = new ArrayList<BaseMessage>();
                // startupMessages must already be built, which refreshMessageView does in
                // onCreate. Matches are collected first and removed after the loop, because
                // changing a PriorityQueue while iterating it fails.
                for (final BaseMessage message : startupMessages) {
                    if (message.getPriority() == 5) {
                        toRemove.add(message);
                    }
                }
                if (!toRemove.isEmpty()) {
                    startupMessages.removeAll(toRemove);
                    refreshMessageView();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        supportInvalidateOptionsMenu();

        // If a recording is active on resume, the manual recording dialog is told it has started.
        if (RecordingNotification.recordingActive) {
            ManualRecordingDialog.getInstance().onRecordingStarted(this);
        }
    }

    /**
     * Static so the fragment manager can recreate it without an enclosing activity.
     */
    public static class CloudAuthDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setMessage(R.string.dropbox_request_auth)
                    .setOnDismissListener(new ChoiceDismissListener(this))
                    .setPositiveButton(R.string.ok, new DropboxLoginDialogListener(this))
                    .setNegativeButton(R.string.later, new NoOpDialogListener(this)).create();

            return dialog;
        }
    }

    /**
     * A null action leaves the page unchanged. The saved and search.saved actions open page 1
     * (search.saved also sets searchRequested); any other action opens page 0. Pager and bottom
     * menu are both set so they stay in step.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            AppLog.log("MainActivity", action);
            int pageIndex = 0;
            if (action.equals("com.prilavio.widget.saved")) {
                pageIndex = 1;
            } else if (action.equals("com.prilavio.widget.inbox")) {
                pageIndex = 0;
            } else if (action.equals("com.prilavio.widget.search.saved")) {
                pageIndex = 1;
                searchRequested = true;
            }

            int menuId = R.id.bottom_menu_inbox;
            switch (pageIndex) {
                case 0: {
                    menuId = R.id.bottom_menu_inbox;
                    break;
                }
                case 1: {
                    menuId = R.id.bottom_menu_saved;
                    break;
                }
                case 2: {
                    menuId = R.id.bottom_menu_more;
                    break;
                }
            }

            viewPager.setCurrentItem(pageIndex);
            bottomNavigation.setSelectedItemId(menuId);
        }
    }

    /**
     * Adds a message of the given type only if the welcome header for key is marked shown; returns
     * whether that check passed, even when the factory returns null.
     */
    private boolean addMessageIfAllowed(MessageFactory factory, int key, int type) {
        final BaseMessage msg;
        if (WelcomeHeaderPrefs.isWelcomeHeaderShown(this, key)) {
            msg = factory.createMessage(type);
            if (msg != null) {
                msg.setClickListener(new QueueItemClickListener(this, key));
                startupMessages.add(msg);
            }
            return true;
        }
        return false;
    }

    /**
     * Inner class that writes the activity's titleLabel, bottomNavigation and currentPage. Each
     * fragment it creates is cached by position and cast to RefreshableFragment, so every page
     * class must implement that interface.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private final ArrayList<FragmentInfo> pages = new ArrayList<FragmentInfo>();
        private Fragment[] fragments;
        private final Context context;
        private final ViewPager viewPager;

        /**
         * Registers itself as adapter and page listener before any page exists, and shows page 0's
         * title at once.
         */
        public MainPagerAdapter(Activity activity, ViewPager viewPager, int numPages) {
            super(((MainActivity) activity).getSupportFragmentManager());
            fragments = new Fragment[numPages];
            context = activity;
            this.viewPager = viewPager;
            this.viewPager.setAdapter(this);
            this.viewPager.addOnPageChangeListener(this);
            titleLabel.setText(getPageTitle(0));
        }

        public void addPage(Class<?> clazz, Bundle arguments) {
            final FragmentInfo info = new FragmentInfo(clazz, arguments);
            pages.add(info);
            // notifyDataSetChanged after each add keeps the pager's count in step with pages.
            notifyDataSetChanged();
        }

        public void pauseAllFragments() {
            // Posts a pause runnable to the UI thread for each fragment created so far; empty
            // slots are skipped.
            for (int i = 0; i < fragments.length; i++) {
                final RefreshableFragment fragment =
                        (RefreshableFragment) fragments[i];
                if (fragment != null) {
                    runOnUiThread(new FragmentPauseRunnable(this,
                            fragment));
                }
            }
        }


        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for pages not yet in the fragment manager; the
            // new instance is cached so listener callbacks can reach it. A position of 3 or more
            // would overflow the slot array.
            final FragmentInfo info = pages.get(position);
            Fragment f = Fragment.instantiate(context, info.fragmentClass.getName(), info.arguments);
            fragments[position] = f;
            return f;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only the start of a drag is handled, and only the current page is notified.
            switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING: {
                    int currentPage = viewPager.getCurrentItem();
                    final RefreshableFragment fragment =
                            (RefreshableFragment) fragments[currentPage];
                    if (fragment != null) {
                        fragment.onDragStarted();
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left edge while scrolling; only that fragment is
            // notified.
            final RefreshableFragment fragment =
                    (RefreshableFragment) fragments[position];
            if (fragment != null) {
                fragment.onScrolled();
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Records the selected page in the activity's field.
            currentPage = position;
            for (int i = 0; i < fragments.length; i++) {
                final RefreshableFragment fragment =
                        (RefreshableFragment) fragments[i];
                // Title and bottom menu change only when the selected page's fragment is already
                // cached; every other cached fragment is told it is hidden.
                if (fragment != null) {
                    if (i == position) {
                        fragment.onPageShown(null);
                        titleLabel.setText(getPageTitle(position));

                        if (bottomNavigation != null) {
                            // Positions 0 to 2 map to Inbox, Saved and More; any other position
                            // leaves Inbox selected.
                            int menuId = R.id.bottom_menu_inbox;
                            switch (position) {
                                case 0:
                                    menuId = R.id.bottom_menu_inbox;
                                    break;
                                case 1:
                                    menuId = R.id.bottom_menu_saved;
                                    break;
                                case 2:
                                    menuId = R.id.bottom_menu_more;
                            }
                            bottomNavigation.setSelectedItemId(menuId);
                        }


                    } else {
                        fragment.onPageHidden();
                    }
                }

            }
        }

        @Override
        public String getPageTitle(int position) {
            // Titles exist for positions 0 to 2; others get an empty title.
            switch (position) {
                case 0:
                    return context.getResources().getString(R.string.inbox);
                case 1:
                    return context.getResources().getString(R.string.saved);
                case 2:
                    return context.getResources().getString(R.string.more);
                default:
                    return "";
            }
        }

        public void resumeAllFragments() {
            // Posts a refresh runnable to the UI thread for each fragment created so far.
            for (int i = 0; i < fragments.length; i++) {
                final RefreshableFragment fragment =
                        (RefreshableFragment) fragments[i];
                if (fragment != null) {
                    runOnUiThread(new FragmentRefreshRunnable(this,
                            fragment));
                }
            }
        }


        /**
         * Pairs a fragment class with the arguments that Fragment.instantiate gives each new
         * instance.
         */
        final class FragmentInfo {
            private final Class<?> fragmentClass;
            private final Bundle arguments;

            FragmentInfo(Class<?> fragmentClass, Bundle args) {
                this.fragmentClass = fragmentClass;
                this.arguments = args;
            }
        }
    }

}
