/*
 * Handles the cancel button of warning dialogs on the automatic recording screen. It picks a fixed
 * switch state by the dialog type it was built with. Unmatched types do nothing.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;
import android.support.v7.preference.TwoStatePreference;

class AutoRecordingCancelListener implements DialogInterface.OnClickListener {
    final AutomaticRecordingPreferenceFragment fragment;
    final BasePreferenceFragment.DialogType dialogType;

    AutoRecordingCancelListener(AutomaticRecordingPreferenceFragment fragment, BasePreferenceFragment.DialogType dialogType) {
        this.fragment = fragment;
        this.dialogType = dialogType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.dialogType) {
            // Cancelling the contacts warning forces record_contacts_switch back on. Cancelling
            // the managed recorder warning forces managed_built_in_recorder off. Both casts assume
            // the keys exist in the inflated layout.
            case dont_record_contacts_warning:
                ((TwoStatePreference) this.fragment.preferenceManager.findPreference("record_contacts_switch")).setChecked(true);
                return;
            case managed_built_in_recorder_warning:
                ((TwoStatePreference) this.fragment.preferenceManager.findPreference("managed_built_in_recorder")).setChecked(false);
                return;
            default:
                return;
        }
    }
}
