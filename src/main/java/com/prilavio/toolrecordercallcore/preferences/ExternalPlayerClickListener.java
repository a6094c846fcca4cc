/*
 * Handles a player dialog's button click. For the external_player type it turns the
 * "external_player" switch on and disables the low-level player through the owning
 * PlayerPreferenceFragment; every other type is ignored.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;
import android.support.v7.preference.TwoStatePreference;

class ExternalPlayerClickListener implements DialogInterface.OnClickListener {
    final PlayerPreferenceFragment fragment;
    final BasePreferenceFragment.DialogType dialogType;

    ExternalPlayerClickListener(PlayerPreferenceFragment fragment, BasePreferenceFragment.DialogType dialogType) {
        this.fragment = fragment;
        this.dialogType = dialogType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (dialogType) {
            case external_player:
                // The cast relies on "external_player" being a two-state preference on the
                // fragment's screen. Checking it here makes the switch match the choice made in
                // the dialog.
                TwoStatePreference activitySwitch = (TwoStatePreference) fragment.preferenceManager.findPreference("external_player");
                activitySwitch.setChecked(true);
                fragment.setLowLevelPlayerEnabled(false);
                break;
            default:
                break;
        }
    }
}
