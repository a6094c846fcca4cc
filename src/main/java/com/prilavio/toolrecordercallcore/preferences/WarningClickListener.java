/*
 * Handles the confirm button of the external SD and inbox-size warnings shown by
 * RecordingSettingsFragment. The external SD case sets the storage list preference to "0". The
 * inbox case stores the new limit, refreshes the summary from the stored value and syncs the list
 * preference if it exists. Other dialog types do nothing.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class WarningClickListener implements DialogInterface.OnClickListener{
    final RecordingSettingsFragment fragment;
    final BasePreferenceFragment.DialogType warning;
    /**
     * The inbox limit chosen by the user, kept as the string the list preference and
     * "inbox_max_rec_limit" expect.
     */
    final String value;

    WarningClickListener(RecordingSettingsFragment fragment, BasePreferenceFragment.DialogType warning, String value) {
        this.fragment = fragment;
        this.warning = warning;
        this.value = value;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (warning) {
            case external_sd_warning:
            {
                // Setting the list preference value to "0" also persists that choice through the
                // preference itself.
                fragment.storagePref.setValue(String.valueOf(0));
            }
            break;

            case decrease_inbox_size_warning:
            {
                SettingsUtil.writeStringPref(fragment.getActivity(), "inbox_max_rec_limit", value);
                // The summary is built from the value just written, read back from prefs; "100" is
                // used only if the key is missing.
                fragment.updateInboxLimitSummary(fragment.lastKey.toString(),fragment.prefs.getString("inbox_max_rec_limit", "100"));
                if (fragment.inboxLimitPref != null)
                    fragment.inboxLimitPref.setValue(value);
            }
            break;

            default:
                break;
        }
    }
}
