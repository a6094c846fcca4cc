/*
 * Hosts the app's settings as preference fragments in one container, with a toolbar title that
 * follows the screen being shown. On first creation it places the root MainPreferenceFragment, and
 * it can jump straight to a nested screen from the "screen" extra or to the running screen from
 * the "action" extra. Taps on nested preference screens arrive through onPreferenceStartScreen,
 * which swaps in a cached fragment rooted at that screen and pushes it on the back stack. While
 * this activity exists, the overlay built for the adContainer view is kept hidden and gets its
 * pause and resume calls. The static instance lets other code close the activity.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.RecordingNotification;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.overlay.Overlay;
import com.prilavio.toolrecordercallcore.overlay.OverlayFactory;

/**
 * This activity represents your app's main settings and preferences
 */
public class MainPreferencesActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback{
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance exists;
     * if several exist, it holds the most recently created one.
     */
    protected static MainPreferencesActivity instance = null;
    private RecorderSettingsFragment recordingFragment = null;
    private RestoreDialogs moreOptionsFragment = null;
    private LanguageThemeFragment viewFragment = null;
    private NewCallPreferenceFragment notificationsFragment = null;
    private RecordingSettingsFragment storageFragment = null;
    private RunningPreferenceFragment runningFragment = null;
    private PlayerPreferenceFragment playerFragment = null;
    private ContactFilterPreferenceFragment contactFilterFragment = null;
    private BasePreferenceFragment currentFragment = null;
    private Overlay adHelper = null;

    /**
     * Does nothing when no instance is alive, so callers need no null check of their own.
     */
    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Popping a nested screen returns to the root list, whose title is always "settings", so
        // the title is reset after each back press.
        super.onBackPressed();
        setTitle(R.string.settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the views inflated
        // below pick it up.
        SettingsUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.prefs_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.settings);
        SettingsUtil.applyToolbarStyle(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // After a recreation the FragmentManager restores the existing fragments itself, so the
        // root fragment is added only on first creation.
        if (savedInstanceState == null) {
            String backStateName = "main-preference-fragment";
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(backStateName);

            if (fragment == null)
                fragment = new MainPreferenceFragment();

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainer, fragment, backStateName);
            fragmentTransaction.commit();
            // A "screen" extra (the main screen's More page) opens that nested screen over the root.
            String screen = getIntent().getStringExtra("screen");
            if (screen != null) {
                // The commit above is asynchronous, and the root fragment must be attached with
                // its preferences inflated before findPreference can return the requested screen.
                fragmentManager.executePendingTransactions();
                PreferenceFragmentCompat root = (PreferenceFragmentCompat) fragment;
                // Assumes the extra names a PreferenceScreen in the root fragment; the same switch
                // used for user taps then opens it and adds it to the back stack.
                onPreferenceStartScreen(root, (PreferenceScreen) root.findPreference(screen));
            }
        }
        String actionIntentString = getIntent().getStringExtra("action");
        // This block is outside the savedInstanceState check, so it also runs on recreation. It
        // replaces the container without a back stack entry, so pressing back leaves the activity
        // instead of returning to the root list.
        if ( (actionIntentString != null) && actionIntentString.equals("running") ){
            String backStateName = "running_screen";
            Fragment fragment = new RunningPreferenceFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Bundle fragArgs = new Bundle();
            fragArgs.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, "running_screen");
            fragment.setArguments(fragArgs);
            fragmentTransaction.replace(R.id.fragmentContainer, fragment, backStateName);
            fragmentTransaction.commit();
            setTitle(R.string.running);
        }
        // The overlay is created for the adContainer view and hidden at once; onDestroy shows it
        // again, and onPause and onResume pass on the lifecycle.
        adHelper = OverlayFactory.create(this, prefs, (ViewGroup)findViewById(R.id.adContainer));
        adHelper.hide();
    }

    @Override
    protected void onDestroy(){
        // Clearing instance here keeps finishInstance from calling finish on a destroyed activity.
        adHelper.show();
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every menu item; only the toolbar home button acts, and it behaves like
        // the back key.
        return true;
    }

    @Override
    protected void onPause(){
        adHelper.pause();
        super.onPause();
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch (preferenceScreen.getKey()) {
            case "recording_screen":
                if (recordingFragment == null)
                    recordingFragment = new RecorderSettingsFragment();
                currentFragment = recordingFragment;
                setTitle(R.string.recording_section_name);
                break;
            case "more_options_screen":
                if (moreOptionsFragment == null)
                    moreOptionsFragment = new RestoreDialogs();
                currentFragment = moreOptionsFragment;
                setTitle(R.string.more_options);
                break;
            case "view_screen":
                if (viewFragment == null)
                    viewFragment = new LanguageThemeFragment();
                currentFragment = viewFragment;
                setTitle(R.string.SettingsView);
                break;
            case "notifications_screen":
                if (notificationsFragment == null)
                    notificationsFragment = new NewCallPreferenceFragment();
                currentFragment = notificationsFragment;
                setTitle(R.string.notifications);
                break;
            case "storage_screen":
                if (storageFragment == null)
                    storageFragment = new RecordingSettingsFragment();
                currentFragment = storageFragment;
                setTitle(R.string.storage);
                break;
            case "running_screen":
                if (runningFragment == null)
                    runningFragment = new RunningPreferenceFragment();
                currentFragment = runningFragment;
                setTitle(R.string.running);
                break;
            case "player_screen":
                if (playerFragment == null)
                    playerFragment = new PlayerPreferenceFragment();
                currentFragment = playerFragment;
                setTitle(R.string.player);
                break;
            case "contact_filter_screen":
                if (contactFilterFragment == null)
                    contactFilterFragment = new ContactFilterPreferenceFragment();
                currentFragment = contactFilterFragment;
                setTitle(R.string.alerts);
                break;
            default:
                // The transaction started above is never committed on this path, so nothing
                // changes in the container.
                return false;
        }
        Bundle fragArgs = new Bundle();
        // ARG_PREFERENCE_ROOT makes the fragment inflate only the sub-screen with this key instead
        // of the whole hierarchy; for example "player_screen" gives a PlayerPreferenceFragment
        // showing just that screen.
        fragArgs.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        currentFragment.setArguments(fragArgs);
        fragmentTransaction.replace(R.id.fragmentContainer, currentFragment, preferenceScreen.getKey());
        // The back stack entry and fragment tag both use the screen key, so back pops to the
        // previous screen and onBackPressed restores the title.
        fragmentTransaction.addToBackStack(preferenceScreen.getKey());
        fragmentTransaction.commit();
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Each time the settings come to the foreground, the new-call notification is cancelled.
        RecordingNotification recordingNotification = RecordingNotification.getInstance(this);
        recordingNotification.cancelNewCallNotification();
        adHelper.resume();
    }
}
