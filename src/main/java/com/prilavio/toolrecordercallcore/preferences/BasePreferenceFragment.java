/*
 * Shared base for the app's settings screens built on the support preference library.
 * onCreatePreferences stores the activity, preference manager, resources and shared preferences in
 * protected fields. It then inflates one of two preference XML files, chosen by
 * AppConfig.shouldShowAutoSavePrompt. Subclasses call super before anything else, so these fields
 * stay null until then. The click and change callbacks only record the touched key in lastKey,
 * which subclasses switch on after calling super.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    protected Context context = null;

    protected SharedPreferences prefs = null;
    protected ListPreference listPreference = null;
    protected PreferenceScreen preferenceScreen = null;
    protected PreferenceManager preferenceManager = null;
    /**
     * Key of the preference most recently clicked or changed. It is empty until the first callback
     * and is overwritten on every callback.
     */
    protected String lastKey = "";
    /**
     * Intent that subclasses build just before launching another screen. Each launch replaces it.
     */
    protected Intent pendingIntent = null;
    protected boolean googlePlayRedirect = false;
    protected Resources resources = null;
    /**
     * Builder and message of the dialog being built. Each buildDialog call in a subclass
     * overwrites both.
     */
    protected AlertDialog.Builder dialogBuilder = null;
    protected String dialogMessage = "";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        context = getActivity();
        preferenceManager = getPreferenceManager();
        resources = getResources();
        prefs = preferenceManager.getSharedPreferences();

        // Any key a subclass looks up must exist in the XML chosen here. findPreference returns
        // null for a missing key, and the listener wiring that follows would then throw.
        if (AppConfig.shouldShowAutoSavePrompt(getActivity())) {
            setPreferencesFromResource(R.xml.preferences_pro, rootKey);
        } else {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
        // Read only after inflation, because setPreferencesFromResource is what sets the screen.
        preferenceScreen = getPreferenceScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewFrag = super.onCreateView(inflater, container, savedInstanceState);
        // On SDK 11 and below, the list divider is hidden by giving it height 0.
        if (DeviceInfo.getSdkVersion() <= 11) {
            setDividerHeight(0);
        }
        return viewFrag;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the new value be stored. Subclasses override this and may return
        // false to reject it.
        lastKey = preference.getKey();
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        lastKey = preference.getKey();
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (SettingsUtil.isSdkBelow(16)) {
            // Below SDK 16 the background comes from the app-theme string: "0" gives the light
            // material color, "1" the dark one, and any other number leaves the view unchanged. A
            // non-numeric value makes parseInt throw.
            int current = Integer.parseInt(SettingsUtil.readStringPref(getActivity(), "app-theme", "0"));
            switch (current) {
                case 0:
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), android.support.design.R.color.background_material_light));
                    break;
                case 1:
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), android.support.design.R.color.background_material_dark));
                    break;
            }
        }
    }

    /**
     * Names each confirmation dialog. Dialog button listeners switch on it to decide what a press
     * does.
     */
    protected enum DialogType {
        resetrecordingspath,
        recordingnotification,
        servicerun,
        bluetoothdisable,
        voice_call_warning,
        external_player,
        decrease_inbox_size_warning,
        external_sd_warning,
        dont_record_contacts_warning,
        managed_built_in_recorder_warning,
        open_call_recording_option_in_device_settings,
        open_call_recording_option_in_device_settings_for_disable
    }
}
