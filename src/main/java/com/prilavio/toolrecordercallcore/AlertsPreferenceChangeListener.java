/*
 * Turns a change to a boolean preference into a setAlertsEnabled call on the owner, and accepts
 * every change.
 */
package com.prilavio.toolrecordercallcore;

import android.support.v7.preference.Preference;

class AlertsPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    final AlertsPreference owner;

    AlertsPreferenceChangeListener(AlertsPreference owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
        // The new value is cast to Boolean, so the preference must report a Boolean.
        owner.setAlertsEnabled(((Boolean) obj).booleanValue());
        return true;
    }
}
