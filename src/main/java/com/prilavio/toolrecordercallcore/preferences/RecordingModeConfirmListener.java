/*
 * Handles the confirm button for switching to recording mode 2. It stores and applies the mode,
 * then enables the managed_built_in_recorder switch and checks built_in_recorder. The managed
 * switch takes the state of the dialog's checkbox. It then offers to open the phone's own call
 * recording setting and finally sends the settings update.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.TwoStatePreference;
import android.widget.CheckBox;

import com.prilavio.toolrecordercallcore.RecordingModeConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;

class RecordingModeConfirmListener implements DialogInterface.OnClickListener {
    final AutomaticRecordingPreferenceFragment fragment;
    final CheckBox checkBox;

    RecordingModeConfirmListener(AutomaticRecordingPreferenceFragment fragment, CheckBox checkBox) {
        this.fragment = fragment;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsUtil.writeIntPref(this.fragment.context, "recording_mode", 2);
        RecordingModePreferenceActivity.applyRecordingMode(this.fragment.getActivity(), 2);
        this.fragment.preferenceManager.findPreference("managed_built_in_recorder").setEnabled(true);
        ((TwoStatePreference) this.fragment.preferenceManager.findPreference("built_in_recorder")).setChecked(true);
        ((SwitchPreferenceCompat) this.fragment.preferenceManager.findPreference("managed_built_in_recorder")).setChecked(this.checkBox.isChecked());
        // Chains to the dialog that can open the device's call recording settings screen.
        this.fragment.showDialog(BasePreferenceFragment.DialogType.open_call_recording_option_in_device_settings);
        RecordingModeConfig.sendSettingsUpdate(this.fragment.context);
    }
}
