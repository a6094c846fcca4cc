/*
 * Saves the manual-mode auto speaker switch to the "auto_speaker_manual_mode" preference when it
 * changes. It then sends a settings update through RecordingModeConfig, using the owning
 * fragment's context and activity at the time of the change.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.support.v7.preference.Preference;

import com.prilavio.toolrecordercallcore.RecordingModeConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;

class AutoSpeakerChangeListener implements Preference.OnPreferenceChangeListener {
    final ManualRecordingPreferencesFragment fragment;
    AutoSpeakerChangeListener(ManualRecordingPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast assumes the preference is a switch whose new value is a Boolean. Returning true
        // lets the switch keep the new state.
        boolean newValueBool = (Boolean) newValue;
        SettingsUtil.writeBooleanPref(fragment.getContext(), "auto_speaker_manual_mode", newValueBool);
        RecordingModeConfig.sendSettingsUpdate(fragment.getActivity());
        return true;
    }
}
