/*
 * Opens ContactActivity to pick the contacts to record, passing the extra "type" =
 * "contacts_to_record". That is the same key ManualRecordingPreferencesFragment counts when it
 * refreshes the entry's summary on resume.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.Intent;
import android.support.v7.preference.Preference;

import com.prilavio.toolrecordercallcore.ContactActivity;
import com.prilavio.toolrecordercallcore.SettingsUtil;

class ContactsClickListener implements Preference.OnPreferenceClickListener {
    final ManualRecordingPreferencesFragment fragment;
    ContactsClickListener(ManualRecordingPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(fragment.getActivity(), ContactActivity.class);
        i.putExtra("type", "contacts_to_record");
        SettingsUtil.startActivityOrLog(fragment.getContext(), i, "ManualRecordingPreferencesFragment");
        // Returning false leaves the preference's default click handling in place.
        return false;
    }
}
