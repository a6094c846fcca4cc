/*
 * Handles the confirm button of dialogs on the automatic recording screen, branching on the dialog
 * type given at construction. It either opens a call recording screen inside the com.android.phone
 * package, using the class name held in the fragment's settingsHint, or applies the confirmed
 * change. Applying a change writes preferences, sends a settings update and adjusts the related
 * switches.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.preference.TwoStatePreference;
import android.util.Log;

import com.prilavio.toolrecordercallcore.RecordingModeConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;

class AutoRecordingDialogClickListener implements DialogInterface.OnClickListener {
    final AutomaticRecordingPreferenceFragment fragment;
    final BasePreferenceFragment.DialogType dialogType;

    AutoRecordingDialogClickListener(AutomaticRecordingPreferenceFragment fragment, BasePreferenceFragment.DialogType dialogType) {
        this.fragment = fragment;
        this.dialogType = dialogType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing happens once the fragment is detached, because the branches below need its
        // activity or context.
        if (this.fragment.getActivity() != null) {
            switch (this.dialogType) {
                // Both open-settings types share this path. If the device has no activity with the
                // settingsHint class name, the ActivityNotFoundException is logged and swallowed,
                // so the dialog just closes.
                case open_call_recording_option_in_device_settings_for_disable:
                case open_call_recording_option_in_device_settings:
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setClassName("com.android.phone", this.fragment.settingsHint);
                    try {
                        this.fragment.context.startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException e) {
                        Log.e("AutomaticRecordinPrfFrg", "Unable to find call recording class in device", e);
                        return;
                    }
                // The order here is to disable the contact preferences, store default_mode as "2",
                // send the update, refresh the summaries and finally uncheck the switch. The
                // summaries are refreshed after the write, so they show the new mode.
                case dont_record_contacts_warning:
                    this.fragment.updateContactPreferencesEnabled(false);
                    SettingsUtil.writeStringPref(this.fragment.getActivity(), "default_mode", String.valueOf(2));
                    RecordingModeConfig.sendSettingsUpdate(this.fragment.getActivity());
                    this.fragment.refreshContactSummaries();
                    ((TwoStatePreference) this.fragment.preferenceManager.findPreference("record_contacts_switch")).setChecked(false);
                    return;
                // Confirming the managed recorder warning keeps that switch checked.
                case managed_built_in_recorder_warning:
                    ((TwoStatePreference) this.fragment.preferenceManager.findPreference("managed_built_in_recorder")).setChecked(true);
                    return;
                default:
                    return;
            }
        }
    }
}
