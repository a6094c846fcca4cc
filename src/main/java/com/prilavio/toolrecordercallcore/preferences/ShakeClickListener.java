/*
 * Opens ShakePreferenceActivity when the shake-to-record entry on the manual recording screen is
 * clicked. It uses the owning fragment's context and passes that fragment's name as the tag to
 * startActivityOrLog.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.Intent;
import android.support.v7.preference.Preference;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class ShakeClickListener implements Preference.OnPreferenceClickListener {

    final ManualRecordingPreferencesFragment fragment;

    ShakeClickListener(ManualRecordingPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(fragment.getContext(), ShakePreferenceActivity.class);
        SettingsUtil.startActivityOrLog(fragment.getContext(), i, "ManualRecordingPreferencesFragment");
        // Returning false leaves the preference's default click handling in place.
        return false;
    }
}
