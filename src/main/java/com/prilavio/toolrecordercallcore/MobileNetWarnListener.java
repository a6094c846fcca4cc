/*
 * Checkbox listener that saves the inverse of the checked state as "cloud_mobile_net_warn", so
 * checking the box turns the warning off; it also refreshes the owner's prefs field.
 */
package com.prilavio.toolrecordercallcore;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.widget.CompoundButton;

class MobileNetWarnListener implements CompoundButton.OnCheckedChangeListener {
    final MobileDataWarner owner;

    MobileNetWarnListener(MobileDataWarner owner) {
        this.owner = owner;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        owner.prefs = PreferenceManager.getDefaultSharedPreferences(owner.context);
        SharedPreferences.Editor editor = owner.prefs.edit();
        editor.putBoolean("cloud_mobile_net_warn", !isChecked);
        // commit writes synchronously, so the new value is stored before the callback returns.
        editor.commit();
    }
}
