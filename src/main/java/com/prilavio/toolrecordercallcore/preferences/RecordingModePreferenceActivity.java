/*
 * Shows the settings for the current recording mode in a container below a mode switch, swapping
 * between an automatic-mode and a manual-mode preference fragment. On each resume it reads the
 * stored "recording_mode" (default 1), shows the matching fragment and title, and sets the switch:
 * checked for modes 1 and 2, unchecked for mode 0. The switch reports changes to
 * RecordingModeChangeListener. The static applyRecordingMode copies the chosen mode's stored
 * options into the shared "_ui" keys and the "default_mode" string, and sets the title on the
 * given activity.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.overlay.Overlay;
import com.prilavio.toolrecordercallcore.overlay.OverlayFactory;

public class RecordingModePreferenceActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate; showModeFragment reads strings through it, so it must not
     * run before onCreate.
     */
    Context context = null;
    private Overlay adHelper = null;
    private SwitchCompat modeSwitch = null;

    // Modes 1 and 2 are automatic and built-in recording, 0 is manual recording
    final void showModeFragment(int mode){
        // Modes 1 and 2 share the automatic fragment and "automatic_recording_mode_screen"; any
        // other value, 0 or unexpected, gets the manual fragment rooted at
        // "manual_recording_mode_screen".
        String recordpathKey;
        Fragment recordingPrefFragment;
        switch(mode){
            case 1:
            case 2:
                recordingPrefFragment = new AutomaticRecordingPreferenceFragment();
                recordpathKey = "automatic_recording_mode_screen";
                break;
            default:
                recordingPrefFragment = new ManualRecordingPreferencesFragment();
                recordpathKey = "manual_recording_mode_screen";
        }
        String backStateName = recordpathKey;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Bundle fragArgs = new Bundle();
        fragArgs.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, recordpathKey);
        recordingPrefFragment.setArguments(fragArgs);

        // Replace without a back stack, so switching modes swaps the fragment in place and back or
        // home closes the activity instead of stepping through earlier modes.
        fragmentTransaction.replace(R.id.settingsFragment, recordingPrefFragment, backStateName);
        fragmentTransaction.commit();
        // Only 0, 1 and 2 set a title; an unknown mode shows the manual fragment and leaves the
        // previous title.
        switch(mode){
            case 2:
                setTitle(context.getResources().getString(R.string.built_in_mode));
                break;
            case 1:
                setTitle(context.getResources().getString(R.string.automatic_mode));
                break;
            case 0:
                setTitle(context.getResources().getString(R.string.manual_mode));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SettingsUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.recording_mode_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SettingsUtil.applyToolbarStyle(this);
        modeSwitch = (SwitchCompat) findViewById(R.id.recording_mode_ui_switch);
        // The switch listener receives this activity, so mode changes can act on it, for example
        // through showModeFragment or applyRecordingMode.
        modeSwitch.setOnCheckedChangeListener(new RecordingModeChangeListener(this));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The overlay is hidden while this screen exists and shown again in onDestroy.
        adHelper = OverlayFactory.create(this, prefs, (ViewGroup) findViewById(R.id.adContainer));
        adHelper.hide();
    }

    @Override
    protected void onDestroy() {
        adHelper.show();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home finishes the activity; every item returns true, so none is passed on.
            finish();
        }
        return true;
    }

    @Override
    protected void onPause(){
        adHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        adHelper.resume();
        super.onResume();
        // Re-read on every resume, so a mode changed elsewhere is shown on return. Defaults to 1,
        // which is automatic mode.
        int recordingMode = SettingsUtil.readIntPref(context, "recording_mode", 1);
        showModeFragment(recordingMode);
        // setChecked notifies the listener attached in onCreate when the checked state actually
        // changes; values other than 0, 1 and 2 leave the switch as it was.
        switch(recordingMode){
            case 1:
            case 2:
                modeSwitch.setChecked(true);
                break;
            case 0:
                modeSwitch.setChecked(false);
                break;
        }
    }

    /**
     * Reads the options saved for the given mode and writes them to the "_ui" keys that the shared
     * settings screens bind to. Modes 1 and 2 read "shake_enable", "auto_speaker" and
     * "manual_controls"; mode 0 reads the "_manual_mode" variants, with overlay controls
     * defaulting to true. Any other mode writes false to all three and "0" as the default mode,
     * and sets no title.
     */
    public static void applyRecordingMode(Activity context, final int mode){
        boolean shake = false;
        boolean setAutoRec = false;
        boolean emergency_controls = false;
        int defMode = 0;
        switch(mode){
            case 2:
            case 1:
                shake = SettingsUtil.readBooleanPref(context, "shake_enable", false);
                setAutoRec = SettingsUtil.readBooleanPref(context, "auto_speaker", false);
                emergency_controls = SettingsUtil.readBooleanPref(context, "manual_controls", false);
                boolean record_contacts = SettingsUtil.readBooleanPref(context, "record_contacts_switch", true);
                // Example: mode 1 with "record_contacts_switch" false stores "2" in
                // "default_mode"; with the switch true, or missing, it stores "0". Mode 0 always
                // stores "1".
                if (record_contacts){
                    defMode = 0;
                } else {
                    defMode = 2;
                }
                if (mode == 1) {
                    setActivityTitle(context, context.getResources().getString(R.string.automatic_mode));
                } else {
                    setActivityTitle(context, context.getResources().getString(R.string.built_in_mode));
                }
                break;
            case 0:
                shake = SettingsUtil.readBooleanPref(context, "shake_enable_manual_mode", false);
                setAutoRec = SettingsUtil.readBooleanPref(context, "auto_speaker_manual_mode", false);
                emergency_controls = SettingsUtil.readBooleanPref(context, "overlay_controls_manual_mode", true);
                defMode = 1;
                setActivityTitle(context, context.getResources().getString(R.string.manual_mode));
                break;
        }
        SettingsUtil.writeBooleanPref(context, "shake_enable_ui", shake);
        SettingsUtil.writeBooleanPref(context, "auto_speaker_ui", setAutoRec);
        SettingsUtil.writeBooleanPref(context, "overlay_controls_ui", emergency_controls);
        // "default_mode" is stored as a string, not an int, so readers must parse it.
        SettingsUtil.writeStringPref(context, "default_mode", String.valueOf(defMode));
    }

    public static void setActivityTitle(Activity activity, final String title){
        activity.setTitle(title);
    }
}
