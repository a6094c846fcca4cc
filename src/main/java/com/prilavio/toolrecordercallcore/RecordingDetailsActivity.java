/*
 * Shows one call recording and the list of actions offered for it, and carries out those actions:
 * play, download, share, delete, comment and contact-list changes. onCreate resolves the theme
 * icons, the list fragment, the cloud client and the RecordingsManager. onResume reloads the
 * recording by id, looks up its ContactDao entry and calls refreshMenu, which rebuilds the
 * parallel label and icon lists behind the list adapter. loadRecording fills the recording either
 * from the newest inbox entry or from the extras that buildLaunchIntent writes, and setupViews
 * runs it before wiring the play controls. The database is reopened before each use and closed
 * right after, and the static current field points at the last resumed instance.
 */
package com.prilavio.toolrecordercallcore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.overlay.Overlay;
import com.prilavio.toolrecordercallcore.overlay.OverlayFactory;
import com.prilavio.toolrecordercallcore.cloud.CloudProvider;
import com.prilavio.toolrecordercallcore.cloud.CloudServiceManager;
import com.prilavio.toolrecordercallcore.cloud.SyncService;
import com.prilavio.toolrecordercallcore.contact.ContactAlertDialog;
import com.prilavio.toolrecordercallcore.contact.ContactDao;
import com.prilavio.toolrecordercallcore.contact.Contact;
import com.prilavio.toolrecordercallcore.player.SimplePlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ContactAlertListener so contact dialogs can read and write through this screen's
 * ContactDao and report a saved entry back through onContactSaved, which rebuilds the menu.
 */
public class RecordingDetailsActivity extends AppCompatActivity implements ContactAlertDialog.ContactAlertListener {
	private static final String TAG = "RecDetailsActivity";

	/**
	 * Icon ids from this field through alertIconRes are resolved from theme attributes in
	 * onCreate; getResourceId yields 0 for an attribute the theme does not define.
	 */
	private int callIconRes;
    private int contactIconRes;
    private int contactAddIconRes;
    private int contactRemoveIconRes;
    private int editIconRes;
    private int trashIconRes;
    private int shareIconRes;
    private int autosaveAddIconRes;
    private int autosaveRemoveIconRes;
    private int contactMedIconRes;
    private int historyIconRes;
    private int saveIconRes;
    private int cloudUploadIconRes;
    private int pinIconRes;
    private int alertIconRes;
	SharedPreferences defaultPrefs = null;
	SharedPreferences prefs = null;
	/**
	 * Read from the "id" extra; onResume only overwrites it when that extra is greater than -1.
	 */
	int recordingId;
	/**
	 * menuLabels and menuActions are parallel lists: refreshMenu adds one icon for every label, so
	 * row i shows label i with icon i.
	 */
	ArrayList<String> menuLabels;
	ArrayList<Integer> menuActions;
	String callLabel = "";
	DialogHelper dialogHelper;
	Resources res = null;
	Resources res2 = null;
	Handler handler = null;
	/**
	 * Taken from the "count_down" extra; it adds the pro-only suffix to Share, starts the
	 * countdown in loadRecording, sends the home button to the main screen and, together with
	 * backToMain, makes onPause finish the activity.
	 */
	boolean countDown = false;
	boolean finishedLoading = false;
	boolean backToMain = false;
	String recordingPath;
	private boolean backToMainExtra = false;
	/**
	 * When true, loadRecording shows the newest inbox recording instead of reading the intent
	 * extras.
	 */
	private boolean loadLast;
	String contactKey;
	long contactId;
	/**
	 * This number's entry in ContactDao, or null when it has none; refreshMenu offers removal when
	 * it is non-null and addition when it is null.
	 */
	private Contact contactSession;
	private RecordingSaver resultHandler;
	/**
	 * Set by loadRecording to the "recording_path" preference plus "/.tmp", so clearTempDir and
	 * getTempFilePath need loadRecording to have run first.
	 */
	private String tempDirPath;
	AlertDialog errorDialog;
	private BroadcastReceiver syncReceiver;
	private String calledFrom = "";
	boolean optionFlagH = false, optionFlagI = false;
	HorizontalProgressDialog downloadDialog;
	ProgressDialog processingDialog;
	/**
	 * Reset to false by every loadRecording; playOrDownload runs DetailsUpdateRunnable through the
	 * mobile-data check while it is false, and downloads directly once it is true.
	 */
	boolean cloudReady;

    /**
     * Holds the intent passed to onNewIntent; getLaunchIntent falls back to getIntent() while it
     * is null.
     */
    private Intent newIntent;
	private Overlay adBanner = null;

	/**
	 * Derived in refreshMenu and shown in the info dialog; "m4a" is reported as "mp4".
	 */
	private String fileExtension = "";
    /**
     * Set on every onResume and returned by getInstance; nothing in this class clears it.
     */
    static RecordingDetailsActivity current;


    private RecordingDetailFragment listFragment;

    RecordingsManager database;
    private IconTextListAdapter menuAdapter;

    RecordingEntry recording;
    MobileDataWarner taskRunner;
    CloudProvider cloudClient;

    /**
     * Marks the recording as selected in RecordingListFragment before starting
     * AppConfig.serviceClass, so the list can show it. A NullPointerException during the launch is
     * only logged, which means finish() is reached in every case.
     */
    private void launchMainAndFinish() {
        try {
            Intent main = new Intent(this, AppConfig.serviceClass);
            RecordingListFragment.setSelectedRecording(recording);
            SettingsUtil.startActivityOrLog(this, main, TAG);
        } catch (NullPointerException u) {
            Log.e(TAG, "Failed to launch main activity", u);
        }

        finish();
    }

    /**
     * Needs storage permission, otherwise it does nothing. On first use it creates the directory
     * and an empty ".nomedia" file, which tells Android's media scanner to skip the folder. Later
     * calls delete every entry except ".nomedia"; File.delete returns false and leaves a non-empty
     * subdirectory in place.
     */
    final void clearTempDir() {
        if(!PermissionUtils.hasStoragePermissions(this)) return;

        File dir = new File(tempDirPath);

        if(!dir.exists()) {
            dir.mkdirs();

            File nomedia = new File(String.format("%s/%s", tempDirPath, ".nomedia"));

            try {
                nomedia.createNewFile();
            } catch (IOException eep) {
                Log.e("RecDetailsActivity", "Failed to create '.nomedia' file", eep);
            }
        } else if(dir.list() != null) {
            String[] children = dir.list();

                for(String s : children) {
                    if(!s.equals(".nomedia")) {
                        new File(String.format("%s/%s", tempDirPath, s)).delete();
                    }
                }
        }
    }

	/**
	 * Passes only the recording id to SyncService.deleteRecording.
	 */
	final void requestSync() {
		SyncService.deleteRecording(this, recording.getRecordingId());
	}

    /**
     * The first checkbox label is chosen by mapCloudStringRes for the current provider, and
     * changes to that box go to a SettingItemHolder that also holds the second box.
     */
    final void showSaveToCloudDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            View dialogView = getLayoutInflater().inflate(R.layout.dialog_with_checkbox, null);
            CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.cb_save_to_cloud_too);
            CheckBox checkBox2 = (CheckBox) dialogView.findViewById(R.id.cb_automatic_save_to_cloud);
            checkBox.setText(mapCloudStringRes(R.string.save_to_dropbox_too));
            checkBox.setOnCheckedChangeListener(new SettingItemHolder(this, checkBox2));

            builder.setView(dialogView).setPositiveButton(res.getString(R.string.yes), new SaveToCloudYesListener(this))
                    .setNegativeButton(res.getString(R.string.cancel), new SaveToCloudNoListener(this));

            AlertDialog dialog = builder.create();
            dialog.show();
    }

    /**
     * Starts from empty lists on every call, so the rows always reflect the current recording,
     * cloud connection, contact entry and preferences. The order of the add calls is the order of
     * the rows.
     */
    final void refreshMenu() {
        menuLabels = new ArrayList<String>();
        menuActions = new ArrayList<Integer>();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Status 0 offers only Save from this block. Any other status offers upload when the cloud
        // client is connected or syncing and the recording isOutgoing, is not isPlayable and is
        // not in the trash, and offers the offline pin when it is not isOutgoing and isPlayable.
        if (recording.getStatus() == 0) {
            menuLabels.add(res2.getString(R.string.save));
            menuActions.add(saveIconRes);

         } else {
             if(cloudClient != null &&
                     (cloudClient.isConnected() || cloudClient.isSyncing()) && recording.isOutgoing() && !recording.isPlayable() &&
                     !recording.isTrash()) {
                menuLabels.add(res2.getString(mapCloudStringRes(R.string.rec_detail_dropbox_upload)));
                menuActions.add(cloudUploadIconRes);
            }

            if(cloudClient != null &&
                    (cloudClient.isConnected() || cloudClient.isSyncing()) && !recording.isOutgoing() && recording.isPlayable()) {
                menuLabels.add(res2.getString(R.string.rec_detail_offline));
                menuActions.add(pinIconRes);
            }
        }

        // The "set contact" row appears only when the recording has no phone number; the contact
        // photo is refreshed whenever the recording is active and contacts permission is granted.
        if (recording.isActive() && PermissionUtils.hasContactsPermission(this)) {
            if (recording.getPhoneNumber().isEmpty()) {
                menuLabels.add(res2.getString(R.string.rec_detail_set_contact));
                menuActions.add(contactIconRes);
            }

            loadContactImage(ContactLookup.getLookupKey(this, recording.getPhoneNumber()));
        }

        menuLabels.add(res2.getString(R.string.rec_detail_edit_comment));
        menuActions.add(editIconRes);
        menuLabels.add(res2.getString(R.string.delete));
        menuActions.add(trashIconRes);


        // The pro-only suffix is added only when pro features are off and the screen was opened
        // with count_down; the Share icon is added after either branch.
        if (!AppConfig.proFeaturesEnabled && countDown) {
            menuLabels.add(res2.getString(R.string.share) + " (" + res2.getString(R.string.only_in_pro) + ")");
        } else {
            menuLabels.add(res2.getString(R.string.share));
        }

        menuActions.add(shareIconRes);


        // A number such as "+15551234" passes isNotPhoneNumber and gets a Call row; a label such
        // as "Unknown" does not.
        if (recording.getPhoneNumber() != null && recording.getPhoneNumber().length() > 0 && !isNotPhoneNumber()) {
            menuLabels.add(String.format("%s - %s", res2.getString(R.string.rec_detail_call), recording.getPhoneNumber()
				.toString()));
            menuActions.add(callIconRes);

            // On API 23 and above, the spam-list row toggles between remove and add depending on
            // whether contactSession is set; the same alert icon is used for both.
            if(SettingsUtil.isSdkAtLeast23()) {
                if (contactSession != null) {
                        menuLabels.add(res2.getString(R.string.spam_list_remove));
                } else {
                        menuLabels.add(res2.getString(R.string.spam_list_add));
                }

                menuActions.add(alertIconRes);
            }
        }

        // Opening from the screens that pass called_from "history" or "history_from_edit" hides
        // the history row.
        if (!isNotPhoneNumber()
            && !calledFrom.equals("history")
            && !calledFrom.equals("history_from_edit")) {
            menuLabels.add(res2.getString(R.string.callsHistory));
			menuActions.add(historyIconRes);
        }

        // A missing lookup key is filled in from the phone number here, so later rows and
        // loadContactImage can use it.
        if(contactKey == null || contactKey.isEmpty()) {
            contactKey = ContactLookup.getLookupKey(this, recording.getPhoneNumber());
        }

        if (!isNotPhoneNumber() && contactKey != null && !contactKey.isEmpty()) {
            menuLabels.add(res2.getString(R.string.rec_detail_contact_card));
            menuActions.add(contactIconRes);

            // The "default_mode" string is parsed as an integer, so a value that is not a number
            // throws NumberFormatException. Mode 0 checks contactId against "contacts_to_ignore";
            // any other mode checks "contacts_to_record" and shows the opposite labels. A contact
            // on the record list is offered the ignore label, and one that is not on it is offered
            // the remove-from-ignore label.
            String pref = prefs.getString("default_mode", "0");

            int numValue = new Integer(pref);
            // Opened readable for the AutosaveChooser lookups below and closed at the end of this
            // branch.
            database.reopenReadable();

            if(numValue == 0) {
                if(AutosaveChooser.create(this, "contacts_to_ignore", database).containsContact(contactId)) {
                    menuLabels.add(res2.getString(R.string.rec_detail_remove_from_ignore_list));
                    menuActions.add(contactAddIconRes);
                } else {
                    menuLabels.add(res2.getString(R.string.rec_detail_ignore_list));
                    menuActions.add(contactRemoveIconRes);
                }
            } else {
                if(AutosaveChooser.create(this, "contacts_to_record", database).containsContact(contactId)) {
                    menuLabels.add(res2.getString(R.string.rec_detail_ignore_list));
                    menuActions.add(contactRemoveIconRes);
                } else {
                    menuLabels.add(res2.getString(R.string.rec_detail_remove_from_ignore_list));
                    menuActions.add(contactAddIconRes);
                }
            }

            // When shouldShowAutoSavePrompt returns false, the autosave row always shows the add
            // icon with the pro-only suffix, whatever list the contact is on.
            if(!AppConfig.shouldShowAutoSavePrompt(this)) {
                menuLabels.add(res2.getString(R.string.rec_detail_autosave_list) + " (" + res.getString(R.string.only_in_pro) + ")");
                menuActions.add(autosaveAddIconRes);
            } else {
                if(AutosaveChooser.create(this, "contacts_to_autosave", database).containsContact(contactId)) {
                    menuLabels.add(res2.getString(R.string.rec_detail_remove_from_autosave_list));
                    menuActions.add(autosaveRemoveIconRes);
                } else {
                    menuLabels.add(res2.getString(R.string.rec_detail_autosave_list));
                    menuActions.add(autosaveAddIconRes);
                }
            }

                // Change and remove contact rows need an active recording, contacts permission and
                // a non-empty number.
                if(recording.isActive() && PermissionUtils.hasContactsPermission(this) && !recording.getPhoneNumber().isEmpty()) {
                    menuLabels.add(res2.getString(R.string.rec_detail_change_contact));
                    menuActions.add(contactIconRes);

                    menuLabels.add(res2.getString(R.string.rec_detail_remove_contact));
                    menuActions.add(contactRemoveIconRes);
                }

            database.closeDatabase();
        } else if(!isNotPhoneNumber()) {
            menuLabels.add(res2.getString(R.string.rec_detail_add_contact_card));
            menuActions.add(contactIconRes);
        }

        // The adapter is created once and attached to the fragment; later calls swap its data and
        // notify it instead of creating a new adapter.
        if (menuAdapter == null) {
            menuAdapter = new IconTextListAdapter(this, R.layout.settings, menuLabels, menuActions);
            listFragment.setListAdapter(menuAdapter);
        } else {
            menuAdapter.setData(menuLabels, menuActions);
            menuAdapter.notifyDataSetChanged();
        }
        String displayName = recording.resolveContactName(this);

        // getFileExtensionFromUrl takes the text after the last dot, so a path ending in
        // "call.m4a" gives "m4a", which is reported as "mp4"; a path without an extension gives
        // "".
        Uri path = recording.buildPathUri(recordingPath);
        fileExtension = MimeTypeMap.getFileExtensionFromUrl(path.getEncodedPath());

        if(fileExtension.equalsIgnoreCase("m4a")) {
            fileExtension = "mp4";
        }

        // The title comes from the resolved display name. Without one, it uses the contactSession
        // name when that entry has type 1 and a non-empty name, then the bare number, and for
        // non-numbers the call-direction label.
        if (displayName.equals("")) {
            if(isPhoneNumber()) {
                if(contactSession != null && contactSession.getType() == 1) {
                    String name = contactSession.getName();

                    if(name != null && !name.isEmpty()) {
                        setTitle(name);
                    } else {
                        setTitle(recording.getPhoneNumber());
                    }
                } else {
                    setTitle(recording.getPhoneNumber());
                }
            } else {
                setTitle(SettingsUtil.getDirectionLabel(this, recording.getCallDirection()));
            }
        }
        else {
			setTitle(String.format("%s", displayName));
		}

        TextView timeTxt = (TextView) findViewById(R.id.call_time_txt);

        timeTxt.setText(recording.formatDisplayTime(this, true));

        TextView durationTxt = (TextView) findViewById(R.id.recording_duration_txt);

        durationTxt.setText(recording.getFormattedDuration());

        ListView rowView = listFragment.getListView();
        // The click listener is set again on every refresh and receives the list view, so it sees
        // the rows just built.
        rowView.setOnItemClickListener(new RecordingDetailsItemClickListener(this, rowView));

    }

    /**
     * Results for addContact (request code 100) and the other contact pickers are handled by
     * ContactLookup, which gets the current recording and the RecordingSaver.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        ContactLookup.handleActivityResult(this, requestCode, resultCode, resultData,
                recording, resultHandler);
    }

    @Override
    public void onBackPressed() {
            exitScreen();
    }

    /**
     * Opens the contact card when a lookup key resolves for the number; otherwise it offers to add
     * a contact, but only for a real phone number.
     */
    public void onContactPhotoClick(View view) {
        if(recording == null) return;

        recording.resolveNameQuietly(this);

        if(!recording.getLookupDetails().isEmpty()) {
            viewContact();
        } else if(!isNotPhoneNumber()) {
            addContact();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window and the styled attributes read
        // below use it.
        SettingsUtil.applyTheme(this);

        super.onCreate(savedInstanceState);
		Log.d(TAG, "On Create");

        // The position of each attribute in this array is the index passed to getResourceId below,
        // so the two must be reordered together.
        TypedArray attr = getTheme().obtainStyledAttributes(new int[] {
                R.attr.contactIcon, R.attr.contactMedIcon,
                R.attr.trashIcon, R.attr.shareIcon, R.attr.saveIcon,
                R.attr.editIcon, R.attr.callIcon, R.attr.autosaveAddIcon, R.attr.autosaveRemoveIcon,
                R.attr.contactAddIcon, R.attr.contactRemoveIcon, R.attr.historyIcon, R.attr.cloudUploadIcon,
                R.attr.pinIcon, R.attr.alertIcon
        });

        contactIconRes = attr.getResourceId(0, 0);

        contactMedIconRes = attr.getResourceId(1, 0);

        trashIconRes = attr.getResourceId(2, 0);
        shareIconRes = attr.getResourceId(3, 0);

        saveIconRes = attr.getResourceId(4, 0);

        editIconRes = attr.getResourceId(5, 0);
        callIconRes = attr.getResourceId(6, 0);
        autosaveAddIconRes = attr.getResourceId(7, 0);
        autosaveRemoveIconRes = attr.getResourceId(8, 0);
        contactAddIconRes = attr.getResourceId(9, 0);
        contactRemoveIconRes = attr.getResourceId(10, 0);
        historyIconRes = attr.getResourceId(11, 0);
        cloudUploadIconRes = attr.getResourceId(12, 0);
        pinIconRes = attr.getResourceId(13, 0);
        alertIconRes = attr.getResourceId(14, 0);
        // TypedArray must be recycled after use; the ids have already been copied into fields.
        attr.recycle();

        dialogHelper = new DialogHelper(this);
        res = getResources();
        taskRunner = new MobileDataWarner(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One error dialog is built here and reused by every showError call.
        builder.setPositiveButton(res.getString(R.string.ok), new RecordingDetailsClickListener(this));

        errorDialog = builder.create();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity);
        SettingsUtil.applyToolbarStyle(this);

        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(bar);

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        // After recreation the fragment manager already holds the fragment, so a new one is only
        // added when none is found.
        listFragment = (RecordingDetailFragment) fm.findFragmentById(android.support.design.R.id.content);
        if (listFragment == null) {
            listFragment = new RecordingDetailFragment();
            // commit() is asynchronous, so the fragment's views do not exist yet at this point.
            // They are first looked up through the fragment later, in setupViews, refreshMenu and
            // loadContactImage.
            ft.add(android.support.design.R.id.content, listFragment);
        }
        ft.commit();

        // The provider's client is rebuilt from the stored login right after creation. Menu entries
        // and playback decide from isConnected()/isSyncing() at the time they run.
        cloudClient = new CloudServiceManager(this).createProvider();

        if(cloudClient != null) {
            cloudClient.reconnect();
        }

        // Launch options are read once here; onNewIntent reads load-last and count_down again for
        // later intents.
        loadLast=getIntent().getBooleanExtra("load-last", false);
        countDown = getIntent().getBooleanExtra("count_down", false);
        backToMainExtra = getIntent().getBooleanExtra("back-to-main", false);
        // One RecordingsManager serves the whole screen and is reopened and closed around each
        // use.
        database = new RecordingsManager(this);
        SettingsUtil.setMode(0);

        resultHandler = new RecordingSaver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recording_details_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * adBanner is created in setupViews, and onResume, onPause and here call it directly, so they
     * rely on setupViews having run first.
     */
    @Override
    protected void onDestroy() {
        adBanner.show();
        super.onDestroy();
    }

    /**
     * The intent is stored so getLaunchIntent, and with it the id lookup in the following
     * onResume, use the newest extras before the recording is reloaded.
     */
    @Override
    public void onNewIntent(Intent data) {
        loadLast = data.getBooleanExtra("load-last", false);
        countDown = data.getBooleanExtra("count_down", false);
        newIntent = data;
        loadRecording();
    }

    /**
     * Always returns true, so every item is treated as handled, including ids not listed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if(countDown) {
                    launchMainAndFinish();
                } else {
                    exitScreen();
                }
                break;
            case R.id.recording_details:
                showRecordingInfo(this);
                break;
        }
        return true;
    }

    /**
     * Unregisters the sync receiver that onResume registers, keeping the two calls paired across
     * each pause and resume.
     */
    @Override
    protected void onPause() {
        adBanner.pause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onPause();

        if(countDown && backToMain) finish();
    }

    /**
     * Each resume re-reads the recording from the database by id, so changes made elsewhere while
     * the screen was hidden show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        current = this;

        RecordingNotification.getInstance(this).cancelNewCallNotification();

        adBanner.resume();

        int recId = getLaunchIntent().getIntExtra("id", -1);

		if (recId > -1) {
            recordingId = recId;
        }

        PreferenceManager.getDefaultSharedPreferences(this);

        syncReceiver = new SyncFinishedReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver,
                new IntentFilter("com.solsalia.broadcast.sync.finished"));

        if(recordingId > -1)
        {
            try {
                database.reopenReadable();
                recording = database.getRecording(recordingId);
                RecordingListFragment.setSelectedRecording(recording);
            } finally {
                database.closeDatabase();
            }

            // A recording deleted in the meantime closes the screen instead of building a menu for
            // it.
            if(recording == null) finish();
            else {
                // The ContactDao lookup runs inside beginTransaction and release is always called
                // in the finally block, even when findContact throws.
                ContactDao handler = database.getAlerts();

                try {
                    handler.beginTransaction();
                    contactSession = handler.findContact(this, recording.getPhoneNumber());
                } finally {
                    handler.release();
                }

                refreshMenu();
            }
        }

        // The contact-set task runs on every resume, but only with contacts permission.
        if(PermissionUtils.hasContactsPermission(this)) {
            new ContactSetLoadTask(this).execute();
        }
    }

    /**
     * The pattern accepts any run of digits, "#", "*" and "+", and the length check rules out the
     * empty string. "*21#" and "+4930123" pass; "+1 555" fails because of the space.
     */
    private boolean isPhoneNumber() {
		return (recording != null && recording.getPhoneNumber() != null &&
			recording.getPhoneNumber().length() != 0 && recording.getPhoneNumber().matches("[[0-9][#][*][+]]*"));
	}

	final boolean isNotPhoneNumber() {
		return !(isPhoneNumber());
	}

    /**
     * Returns the most recently resumed instance, or null before any instance has resumed.
     */
    public static RecordingDetailsActivity getInstance() {
        return current;
    }

    final void dialNumber() {

        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(this)
                    .setTitle(this.getResources().getString(R.string.call));

        // ACTION_DIAL with a tel: URI only opens the dialer with the number filled in; the call
        // itself is started by the user.
        String action = "tel:" + recording.getPhoneNumber();

        SettingsUtil.startActivityOrLog(this, new Intent("android.intent.action.DIAL", Uri.parse(action)), TAG);
    }

    /**
     * Shows a non-cancelable progress dialog and then hands the work to DownloadRunnable on a new
     * thread.
     */
    final void downloadRecording() {
        downloadDialog = new HorizontalProgressDialog(this, res.getString(R.string.downloading) + "...");
        dialogHelper.showDialog(downloadDialog);

        new Thread(new DownloadRunnable(this)).start();
    }

	private Intent getLaunchIntent() {

        if (newIntent == null) {
            newIntent = getIntent();
        }

        return newIntent;
    }

    /**
     * Builds tempDirPath plus "/" plus the recording's file name; tempDirPath is set by
     * loadRecording.
     */
    final String getTempFilePath() {
        return String.format("%s/%s", tempDirPath, recording.getFileName());
    }

	/**
	 * Screens opened with load-last or back-to-main go back to the main activity; otherwise the
	 * activity simply finishes.
	 */
	private void exitScreen() {
        if (loadLast || backToMainExtra) {

            launchMainAndFinish();
        } else {
			finish();
		}

    }

	public void addContact() {
		Intent addContact = new Intent(ContactsContract.Intents.Insert.ACTION);
		addContact.setType(ContactsContract.Contacts.CONTENT_TYPE);

		addContact.putExtra(ContactsContract.Intents.Insert.PHONE, recording.getPhoneNumber());
		// Request code 100 brings the result back through onActivityResult to ContactLookup.
		startActivityForResult(addContact, 100);
	}

    public void viewContact() {
        Intent viewContact = new Intent(Intent.ACTION_VIEW);
        // The lookup key is appended to CONTENT_LOOKUP_URI, so the card opens by key and not by
        // numeric id.
        viewContact.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, recording.getLookupDetails()));
        SettingsUtil.startActivitySafely(this, viewContact, TAG);
    }

    /**
     * The handler is created before the timer starts, so it exists by the time the first tick
     * arrives: a 10000 ms countdown with a tick every 1000 ms, ten ticks in all.
     */
    public void startCountdown() {
            handler = new RecordingDetailsHandler(this);
            new RecordingCountdownTimer(this, 10000L, 1000L).start();
     }

    public void confirmDelete() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		String.format(res.getString(R.string.delete_this_recording));

		alertDialog.setCancelable(true);

		// An isPlayable recording gets a dialog with a "local only" option that
		// RecordingToggleClickListener reads through the MutableDialog; any other recording gets a
		// plain yes/no dialog whose yes goes to DeleteYesListener.
		if(recording.isPlayable()) {
            String dialogText = String.format(res.getString(mapCloudStringRes(R.string.delete_recording_dropbox_and_device)));

            MutableDialog mutableDialog = new MutableDialog(this);
            mutableDialog.setTitle(R.string.delete);
            mutableDialog.setMessage(dialogText);
            mutableDialog.setMuteTextRes(R.string.local_only);
            mutableDialog.setOkButton(res.getString(R.string.yes),
                    new RecordingToggleClickListener(this, mutableDialog));
            mutableDialog.setCancelButton(res.getString(R.string.cancel), new NoOpClickListener(this));
            mutableDialog.show();
        } else {
            String dialogText = String.format(res.getString(R.string.delete_this_recording));

            alertDialog.setPositiveButton(res.getString(R.string.yes), new DeleteYesListener(this));
            alertDialog.setNegativeButton(res.getString(R.string.no), new RecordingDetailsClickListener(this));
            alertDialog.setMessage(dialogText);

             AlertDialog alert = alertDialog.create();
             alert.show();
        }
	}

    /**
     * finishedLoading is cleared at the start of every load.
     */
    public void loadRecording() {
        finishedLoading = false;

        if (countDown) {
            startCountdown();
        }


        if (loadLast) {
            // With load-last and no inbox recording, it goes to the main screen and closes the
            // database before returning, so the fields below stay as they were.
            database.reopenReadable();
            recording = database.getLatestInboxRecording();

            if(recording == null) {
                launchMainAndFinish();
                database.closeDatabase();
                return;
            }

            recording.resolveNameQuietly(this);
            recordingId = recording.getRecordingId();
            recordingPath = recording.getFilePath();
            contactKey = recording.getLookupDetails();
            contactId = recording.getLookupId();
            callLabel = database.getCommentSubject(recordingId);
            database.closeDatabase();
            recording.getCallDirection();

        } else {
            Intent callingIntent = getLaunchIntent();

            // The extra keys and defaults here match what buildLaunchIntent writes; a missing "id"
            // gives -1 and a missing "status" gives -1.
            recordingId = callingIntent.getIntExtra("id", -1);
            String name = callingIntent.getStringExtra("name");
            String phoneNumber = callingIntent.getStringExtra("phoneNumber");
            recordingPath = callingIntent.getStringExtra("path");
            long time = callingIntent.getLongExtra("time", 0);
            int status = callingIntent.getIntExtra("status", -1);

            contactKey = callingIntent.getStringExtra("contactkey");
            contactId = callingIntent.getLongExtra("contactid", 0);

            int index = callingIntent.getIntExtra("call_type", 0);
            int callDuration = callingIntent.getIntExtra("recording_duration", -1);
            int kind = callingIntent.getIntExtra("cloud_location", 0);
            String remotePath = callingIntent.getStringExtra("cloud_path");
            String cloudMetaPath = callingIntent.getStringExtra("cloud_meta_path");
            int syncState = callingIntent.getIntExtra("editable", 0);
            // A missing called_from becomes "", so the equals checks in refreshMenu never see
            // null.
            calledFrom = callingIntent.getStringExtra("called_from") != null ? callingIntent.getStringExtra("called_from") : "";

            database.reopenReadable();
            callLabel = database.getCommentSubject(recordingId);
            database.closeDatabase();

            recording = new RecordingEntry(getBaseContext(), recordingId, name,
                    recordingPath, phoneNumber,
                   time, status, contactKey,
                    contactId, index, callDuration, callLabel, kind, remotePath, cloudMetaPath, syncState);

        }

        res2 = getResources();

        // For example, a "recording_path" of "/storage/rec" gives "/storage/rec/.tmp"; without the
        // preference, SettingsUtil.DEFAULT_RECORDING_PATH is used.
        tempDirPath = String.format("%s/%s", prefs.getString("recording_path", SettingsUtil.DEFAULT_RECORDING_PATH), ".tmp");

        cloudReady = false;

        loadContactImage(contactKey);
    }

	/**
	 * The recording is loaded before the play controls are wired. The banner is created only once,
	 * and hidden when it is created.
	 */
	public void setupViews() {

        loadRecording();
        ImageButton btnPlay = (ImageButton) listFragment.findViewInLayout(R.id.btnPlay);

        btnPlay.setOnClickListener(new ExternalPlayerToggleListener(this));
        View playerView = listFragment.findViewInLayout(R.id.playerView);

        playerView.setOnClickListener(new ExternalPlayerToggleClickListener(this));

        if(adBanner == null) {
            adBanner = OverlayFactory.create(this, prefs, (ViewGroup) findViewById(R.id.adContainer2));

            adBanner.hide();
        }
	}

	/**
	 * Sends the local refresh broadcast so other screens reload, then reloads this recording and
	 * rebuilds the menu.
	 */
	protected void refreshRecording() {
		Intent refreshRecordings = new Intent();
		refreshRecordings.setAction("solsalia.callrecorder.custom.intent.REFRASH.RECORDING.SETTINGS");
        SettingsUtil.sendLocalBroadcast(this, refreshRecordings);
        loadRecording();
        refreshMenu();
	}

    public void exitWithSave() {
            // Passing null makes saveRecording use this screen's own database and close it
            // afterwards.
            saveRecording((RecordingsManager) null);
    }

    /**
     * Shows the processing dialog first, then starts ProcessingRunnable on a new thread.
     */
    public void showProcessing() {

        processingDialog = new ProgressDialog(this);
        processingDialog.setMessage(res.getString(R.string.processing));
        dialogHelper.showDialog(processingDialog);

        new Thread(new ProcessingRunnable(this)).start();
    }

    // Picks the Google Drive variant of a Dropbox string when the cloud provider is Drive (type 1)
    int mapCloudStringRes(int resourceId) {
        // Without a cloud client every id is returned unchanged.
        if(cloudClient == null) return resourceId;

        // Type 0 returns the first string and type 1 the second. Any other type matches no inner
        // case, so execution runs through each following case without a match and reaches the
        // final return with the id unchanged; an id not listed here is returned unchanged as well.
        switch(resourceId) {
            case R.string.save_to_dropbox_too:
                switch(cloudClient.getType()) {
                    case 0:
                        return R.string.save_to_dropbox_too;
                    case 1:
                        return R.string.save_to_gdrive_too;
                }
            case R.string.delete_recording_dropbox_and_device:
                switch(cloudClient.getType()) {
                    case 0:
                        return R.string.delete_recording_dropbox_and_device;
                    case 1:
                        return R.string.delete_recording_gdrive_and_device;
                }
            case R.string.rec_detail_dropbox_upload:
                switch(cloudClient.getType()) {
                    case 0:
                        return R.string.rec_detail_dropbox_upload;
                    case 1:
                        return R.string.rec_detail_gdrive_upload;
                }
            case R.string.failed_to_download_from_dropbox:
                switch(cloudClient.getType()) {
                    case 0:
                        return R.string.failed_to_download_from_dropbox;
                    case 1:
                        return R.string.failed_to_download_from_gdrive;
                }
            case R.string.failed_to_delete_from_dropbox:
                switch(cloudClient.getType()) {
                    case 0:
                        return R.string.failed_to_delete_from_dropbox;
                    case 1:
                        return R.string.failed_to_delete_from_gdrive;
                }
            case R.string.save_always_dropbox:
                switch(cloudClient.getType()) {
                    case 0:
                        return R.string.save_always_dropbox;
                    case 1:
                        return R.string.save_always_gdrive;
                }
        }

        return resourceId;
    }

	/**
	 * selectedIndex is used as the recording id for the comment lookups. An empty subject is
	 * replaced by the app name, and only recordingPath is shared.
	 */
	final void shareRecording(int selectedIndex) {
        database.reopenReadable();
        String commentSubject = database.getCommentSubject(selectedIndex);
		String commentText = database.getComment(selectedIndex);
        database.closeDatabase();

        if(commentSubject.isEmpty()) {
			commentSubject = res2.getString(R.string.app_name);
		}

		List<String> paths = new ArrayList<String>();

		paths.add(recordingPath);

        SettingsUtil.shareRecordings(this, commentSubject, commentText, paths);
    }

	/**
	 * Returns early when the fragment's layout has no contact image view yet. The medium contact
	 * icon stands in when there is no key or no photo is found.
	 */
	public void loadContactImage(String key) {
        ImageView img = (ImageView) listFragment.findViewInLayout(R.id.contactImage);

        if(img == null) return;

        if((key == null || key.isEmpty())) {
            img.setImageResource(contactMedIconRes);
            return;
        }

        Bitmap bit = RecordingEntry.loadContactPhoto(key,
                getBaseContext(), 1);

        if(bit != null) {
            img.setImageBitmap(bit);
        } else {
            img.setImageResource(contactMedIconRes);
        }
    }

	/**
	 * Mode "0" changes the ignore list and any other mode changes the record list. DONE reloads
	 * the screen; SHOULD_ASK_ADD in mode 0 and SHOULD_ASK_REMOVE in other modes open the
	 * confirmation dialog; every other result does nothing.
	 */
	public void toggleIgnoreList(String name) {
        String pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("default_mode", "0");

        if(pref.equals("0")) { // default
            switch(AutosaveChooser.applyListChange(this, database,
                    "contacts_to_ignore", name, contactId)) {
                case DONE:
                    refreshRecording();
                    break;
                case SHOULD_ASK_ADD:
                    showConfirmDialog(R.string.are_you_sure_dont_record_contact, name, contactId);
                    break;
                default:
                    break;
            }
        } else {
            switch(AutosaveChooser.applyListChange(this, database,
                    "contacts_to_record", name, contactId)) {
                case DONE:
                    refreshRecording();
                    break;
                case SHOULD_ASK_REMOVE:
                    showConfirmDialog(R.string.are_you_sure_dont_record_contact, name, contactId);
                    break;
                default:
                    break;
            }

        }
    }

	public void showConfirmDialog(int msg, String name, long id) {
        showConfirmDialogWithButton(msg, name, id, R.string.yes);
    }

	/**
	 * The dialog cannot be cancelled by back or an outside tap, so only one of its two buttons
	 * closes it; ConfirmClickListener receives the message id, name and contact id.
	 */
	public void showConfirmDialogWithButton(int msg, String name, long id, int okText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getString(msg))
                .setCancelable(false)
                .setPositiveButton(res.getString(okText), new ConfirmClickListener(this, msg, name, id))
                .setNegativeButton(res.getString(R.string.cancel), new RecordingDetailsClickListener(this));

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Adding stores the number with type 0 and a blank name when the resolved name is empty or
     * equals the number, then reads the entry back into contactSession. Removing deletes
     * contactSession and clears it. The spam-list row depends on contactSession, so the menu needs
     * rebuilding afterwards.
     */
    void updateContactEntry(boolean add) {
        ContactDao handler = database.getAlerts();

        try {
            handler.beginTransaction();

            if (add) {
                recording.resolveNameQuietly(this);

                String displayName = recording.getDisplayName();
                if(displayName == null || displayName.length() == 0 ||
                        displayName.equals(recording.getPhoneNumber())) {
                    displayName = "";
                }

                handler.insertContact(recording.getPhoneNumber(), 0, displayName);
                contactSession = handler.findContact(this, recording.getPhoneNumber());
            } else {
                handler.deleteContact(contactSession);
                contactSession = null;
            }
        } finally {
            handler.release();
        }
    }

	public void playRecording(boolean priviledged) {
        // Playback is reset to the start before every play request.
        SimplePlayerActivity.playbackPosition = 0;

        try {
            playOrDownload(priviledged);
        } catch (FileNotFoundException e) {
            showError(res.getString(R.string.cant_find_recording));
            Log.e("AutoCallRecorderLog", "File not found.");

            Toast.makeText(this, res.getString(R.string.cant_find_recording), Toast.LENGTH_SHORT).show();
        }
    }

    void openComments(int selectedIndex) {

        Intent j = new Intent(this, CommentsActivity.class);
        j.putExtra("id", selectedIndex);
        SettingsUtil.startActivityOrLog(this, j, TAG);
    }

    void downloadFromCloud(boolean priviledged) {

        // Returns without feedback when there is no cloud client or the permissions for its type
        // are missing.
        if(cloudClient == null ||
                !PermissionUtils.hasPermissionsForGroup(this, cloudClient.getType())) return;

        downloadDialog = new HorizontalProgressDialog(this, res.getString(R.string.downloading) + "...");
        dialogHelper.showDialog(downloadDialog);

        new Thread(new DropboxDownloadTask(this, priviledged)).start();
    }

    /**
     * The audio-format row shows fileExtension as the last refreshMenu set it, and the
     * built-in-recorder row appears only for isOutgoing recordings.
     */
    public void showRecordingInfo(Context context) {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(getResources().getString(R.string.ok), new RecordingDetailsClickListener(this));
        LinearLayout infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(android.widget.LinearLayout.VERTICAL);



        builder.setTitle(R.string.recordingDetailsTitle);
        addInfoRow(infoLayout, R.string.time, recording.formatDisplayTime(this, true));
        addInfoRow(infoLayout, R.string.duration, recording.getFormattedDuration());
        addInfoRow(infoLayout, R.string.audio_format, fileExtension);
        addInfoRow(infoLayout, R.string.size, recording.getFormattedSize());
        if(recording.isOutgoing()) {
            addInfoRow(infoLayout, R.string.built_in_recorder, getResources().getString(R.string.yes));
        }

        builder.setView(infoLayout);

		builder.create();

        builder.show();
	}

    /**
     * Title and message are set right away, but the dialog is shown through runOnUiThread, so
     * background threads can call this method.
     */
    void showError(final String message) {
        errorDialog.setTitle(res.getString(R.string.error));
        errorDialog.setMessage(message);

        runOnUiThread(new ShowDialogRunnable(this));
    }

    private void addInfoRow(LinearLayout infoLayout, int resourceId, String value) {

        String key = getResources().getString(resourceId);

        TextView tvInfo = new TextView(this);
        tvInfo.setText(String.format("%s: %s", key, value));

        // Padding and text size are raw numbers: padding in pixels, and text size in scaled pixels
        // because setTextSize(float) uses sp.
        tvInfo.setPadding(65, 5, 0, 0);
        tvInfo.setTextSize(16);

        infoLayout.addView(tvInfo);

    }

    /**
     * An isPlayable recording deleted without fromDevice only gets its cloud status updated and a
     * sync delete queued; every other case moves it to the trash. The screen exits only when no
     * SQLException occurred, and the database is closed in every case.
     */
    void deleteRecording(boolean fromDevice, boolean fromDropbox) {

        boolean finish = false;
        ProgressDialog mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(res.getString(R.string.deleting) + "...");
        try {
            try {
                database.reopenWritable();

                if(recording.isPlayable() && !fromDevice) {
                    database.updateCloudStatus(recording, fromDevice, fromDropbox);
                    database.requestSyncDelete();
                } else {
                    database.moveToTrash(recording);
                }
                finish = true;

            } catch (SQLException e) {
                Log.e(TAG, "Failed to delete recording", e);
            }
        } finally {
            database.closeDatabase();
        }

        if(finish) {

            exitScreen();
        }
    }

    /**
     * A database passed in is left open for the caller; only the screen's own database, used when
     * null is passed, is closed here. The pending-refresh flag makes the recording list reload,
     * and then the screen exits.
     */
    public void saveRecording(RecordingsManager database) {
        boolean needsClose = false;

        if(database == null) {
            needsClose = true;
            database = this.database;
        }

        database.reopenWritable();
        database.saveRecording(recording);
        RecordingListFragment.setRefreshPending(true);
        if(needsClose) database.closeDatabase();
        exitScreen();
    }

    /**
     * priviledged opens the app's own player with the name, id, contact key, duration and
     * direction; otherwise the file is handed to an external player.
     */
    void shareWithNumber(String filePath, boolean priviledged) {

        if(recording == null) return;

        recording.buildPathUri(filePath);

        if(priviledged) {
            SettingsUtil.launchPlayerNamed(this, recording.resolveContactName(this),
                    recording.getDisplayName(), recordingId, contactKey, filePath,
                    recording.getDuration(), recording.getCallDirection());
        } else {
            SettingsUtil.openWithExternalPlayer(this, filePath);
        }
    }

    /**
     * The local file is played when there is no cloud client, it is not connected, the recording
     * is not isPlayable, or it isOutgoing; missing storage permission starts a permission request
     * instead. Otherwise the cloud path needs its type's permissions, then either the mobile-data
     * check (cloudReady false) or a direct download.
     */
    public void playOrDownload(boolean priviledged) throws FileNotFoundException {
        if(cloudClient == null || !cloudClient.isConnected() ||
                !recording.isPlayable() || recording.isOutgoing()) {
            if(!PermissionUtils.hasStoragePermissions(this)) {
                PermissionUtils.requestStoragePermissionsForPlay(this);
            } else {
                shareWithNumber(SettingsUtil.resolveStoragePath(recordingPath), priviledged);
            }

            return;
        }

        if(!PermissionUtils.hasPermissionsForGroup(this, cloudClient.getType())) {
            PermissionUtils.requestPermissionsForType(this, cloudClient.getType());
            return;
        }

        if(!cloudReady) {
            taskRunner.checkMobileDataAndRun(new DetailsUpdateRunnable(this, priviledged));
        } else {
            downloadFromCloud(priviledged);
        }
    }

    /**
     * Returns null for a null model. The extra keys must match the ones loadRecording reads.
     */
    public static Intent buildLaunchIntent(Context context, RecordingEntry model) {
        if(model == null) return null;

        Intent forDetails = new Intent(context, RecordingDetailsActivity.class);

        forDetails.putExtra("name", model.resolveContactName(context));
        forDetails.putExtra("phoneNumber", model.getPhoneNumber());
        forDetails.putExtra("time", model.getDate().getTime());
        forDetails.putExtra("path", model.getFilePath());
        forDetails.putExtra("id", model.getRecordingId());
        // Names are resolved before the lookup key and id are read, so those extras carry resolved
        // values.
        if(!model.isLoaded()) {
            model.resolveNameQuietly(context);
        }
        forDetails.putExtra("contactkey", model.getLookupDetails());
        forDetails.putExtra("contactid", model.getLookupId());
        forDetails.putExtra("status", model.getStatus());
        forDetails.putExtra("call_type", model.getIndex());
        forDetails.putExtra("recording_duration", model.getDuration());
        forDetails.putExtra("cloud_location", model.getKind());
        forDetails.putExtra("cloud_path", model.getRemotePath());
        forDetails.putExtra("cloud_meta_path", model.getContactKey());
        forDetails.putExtra("editable", model.getSyncState());

        return forDetails;
    }

    @Override
    public ContactDao getContactDao() {
        // Each call returns database.getAlerts(); callers such as onResume and updateContactEntry
        // wrap their use in beginTransaction and release.
        return database.getAlerts();
    }

    @Override
    public void onContactSaved(Contact handle) {
        contactSession = handle;
        refreshMenu();
    }

    /**
     * Horizontal and non-cancelable, so it stays on screen until the download code dismisses it.
     */
    class HorizontalProgressDialog extends ProgressDialog {
        public HorizontalProgressDialog(Context context, String message) {
            super(context);
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            setCancelable(false);
            setMessage(message);
        }
    }

    /**
     * Registered only between onResume and onPause. Each broadcast reloads the recording by id;
     * the screen closes if the recording is gone or none was loaded, and otherwise the menu is
     * rebuilt.
     */
    private class SyncFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !intent.getAction().equals("com.solsalia.broadcast.sync.finished")) return;

            if(recording != null) {
                database.reopenReadable();
                recording = database.getRecording(recording.getRecordingId());
                database.closeDatabase();

                if(recording == null) {
                    finish();
                } else {
                    refreshMenu();
                }
            } else {
                finish();
            }
        }
    }
}
