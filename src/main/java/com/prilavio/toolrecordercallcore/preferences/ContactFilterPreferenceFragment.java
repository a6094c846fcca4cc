/*
 * Settings screen for the contact filter lists. Clicking the spam or reminder entry opens
 * ContactActivity with a "type" extra naming the list to show: contacts_list_spam or
 * contacts_list_alert. Listeners are attached after the base class inflates the layout, and the
 * click handler dispatches on the lastKey value the base class has just stored.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.prilavio.toolrecordercallcore.ContactActivity;
import com.prilavio.toolrecordercallcore.SettingsUtil;

public class ContactFilterPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // Both keys must be present in whichever layout the base class loaded, or this line
        // throws.
        preferenceManager.findPreference("spam_contacts").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("reminder_contacts").setOnPreferenceClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);

        // Any other key falls through without action, yet the click is still reported as handled
        // by returning true.
        switch (lastKey) {
            case "spam_contacts":
                pendingIntent = new Intent(getContext(), ContactActivity.class);
                pendingIntent.putExtra("type", "contacts_list_spam");
                SettingsUtil.startActivityOrLog(getContext(), pendingIntent, "ContactFilterPref");
                break;
            case "reminder_contacts":
                pendingIntent = new Intent(getContext(), ContactActivity.class);
                pendingIntent.putExtra("type", "contacts_list_alert");
                SettingsUtil.startActivityOrLog(getContext(), pendingIntent, "ContactFilterPref");
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
