/*
 * Dialog button handler that reverts to recording mode 1. It stores the mode, disables the
 * managed_built_in_recorder switch and unchecks built_in_recorder. Unlike the switch to mode 2, it
 * sends no settings update.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;
import android.support.v7.preference.TwoStatePreference;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class ResetRecordingModeListener implements DialogInterface.OnClickListener {
    final AutomaticRecordingPreferenceFragment fragment;

    ResetRecordingModeListener(AutomaticRecordingPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsUtil.writeIntPref(this.fragment.context, "recording_mode", 1);
        this.fragment.preferenceManager.findPreference("managed_built_in_recorder").setEnabled(false);
        ((TwoStatePreference) this.fragment.preferenceManager.findPreference("built_in_recorder")).setChecked(false);
    }
}
