/*
 * Manual recording settings screen. onCreatePreferences inflates the layout and, on API 23+, sets
 * up overlay controls through AlertsPreference; on older releases it removes that entry. It also
 * attaches the auto speaker, contacts and shake listeners, which call back into this fragment for
 * context and activity. onResume syncs the overlay switch with the stored manual-mode value and
 * refreshes the contacts summary, whose original text is kept at creation.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AlertsPreference;
import com.prilavio.toolrecordercallcore.AutosaveChooser;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

public class ManualRecordingPreferencesFragment extends PreferenceFragmentCompat {
    private PreferenceManager preferenceManager = null;
    /**
     * Created only on API 23 and above; onResume uses it only behind the same SDK check.
     */
    private AlertsPreference alertsPreference = null;
    /**
     * Layout-defined summary of the contacts entry, restored when the chosen count is zero.
     */
    private CharSequence contactsSummary = null;

    private void updateRecordedSummary() {
        // Counts the chosen contacts; for example, 3 produces the contacts_will_be_recorded string
        // formatted with 3.
        AutosaveChooser chooser = AutosaveChooser.create(getContext(), "contacts_to_record", new RecordingsManager(getContext()));
        int recCount = chooser.count();
        Preference recordingPhoneNumbersPrefs = preferenceManager.findPreference("contacts_to_record");
        // The summary is replaced only when at least one contact is chosen; otherwise the layout's
        // summary is restored.
        if (recCount > 0)
            recordingPhoneNumbersPrefs.setSummary(String.format(getString(R.string.contacts_will_be_recorded), recCount));
        else
            recordingPhoneNumbersPrefs.setSummary(contactsSummary);
    }

    /**
     * When the overlay is already enabled and the switch is checked, the first call clears
     * "manual_mode_first_time" (default true) and enables the overlay again; later calls uncheck
     * the switch. When the overlay is disabled and the switch is checked, the overlay is enabled.
     * A missing switch is skipped, as after its removal below API 23.
     */
    private void updateOverlayControls() {
        TwoStatePreference uiChecked = (TwoStatePreference) preferenceManager.findPreference("overlay_controls_ui");
        if (alertsPreference.isOverlayEnabled()) {
            if (uiChecked != null && uiChecked.isChecked()) {
                boolean firstTime = SettingsUtil.readBooleanPref(getActivity(), "manual_mode_first_time", true);
                if (firstTime) {
                    SettingsUtil.writeBooleanPref(getActivity(), "manual_mode_first_time", false);
                    alertsPreference.setOverlayEnabled(true);
                } else
                    uiChecked.setChecked(false);
            }
        } else {
            if (uiChecked != null && uiChecked.isChecked()) alertsPreference.setOverlayEnabled(true);
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        preferenceManager = getPreferenceManager();
        addPreferencesFromResource(R.xml.manual_recording_prefs);

        if (SettingsUtil.isSdkAtLeast23()) {
            alertsPreference = new AlertsPreference(this);
            alertsPreference.init();
        } else {
            Preference p = preferenceManager.findPreference("overlay_controls_ui");
            PreferenceScreen manualModeScreen = (PreferenceScreen) preferenceManager.findPreference("manual_recording_mode_screen");
            // The entry is removed only when the enclosing screen is found.
            if (manualModeScreen != null)
                manualModeScreen.removePreference(p);
        }

        Preference pp = preferenceManager.findPreference("auto_speaker_ui");
        pp.setOnPreferenceChangeListener(new AutoSpeakerChangeListener(this));

        Preference pReq = preferenceManager.findPreference("contacts_to_record");
        // Captured before any update, so updateRecordedSummary can restore it.
        contactsSummary = pReq.getSummary();
        pReq.setOnPreferenceClickListener(new ContactsClickListener(this));

        Preference shakePref = preferenceManager.findPreference("shake_to_record");
        shakePref.setOnPreferenceClickListener(new ShakeClickListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.view.View view = super.onCreateView(inflater, container, savedInstanceState);

        // On SDK 11 or lower, the list dividers are given zero height.
        if (DeviceInfo.getSdkVersion() <= 11)
            setDividerHeight(0);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Defaults to 1. Only in mode 0 is "overlay_controls_manual_mode" (default true) copied
        // into "overlay_controls_ui", and only when the two differ. For example, manual true and
        // ui false leads to ui being written as true.
        int mode = SettingsUtil.readIntPref(getActivity(), "recording_mode", 1);

        if (SettingsUtil.isSdkAtLeast23()) {
            if (mode == 0) {
                boolean manualModeSettings = SettingsUtil.readBooleanPref(getActivity(), "overlay_controls_manual_mode", true);
                boolean currentOverlayControls = SettingsUtil.readBooleanPref(getActivity(), "overlay_controls_ui", manualModeSettings);
                if (manualModeSettings != currentOverlayControls)
                    SettingsUtil.writeBooleanPref(getActivity(), "overlay_controls_ui", manualModeSettings);
            }

            // Runs on API 23+ for every mode, after the preference write above.
            updateOverlayControls();
        }

        // Recomputed on each resume, so returning from the contact picker shows the new count.
        updateRecordedSummary();
    }
}
