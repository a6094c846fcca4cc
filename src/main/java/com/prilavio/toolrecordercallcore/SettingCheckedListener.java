/*
 * Copies the checkbox's new checked state into optionFlagI on the owning holder's activity and
 * does nothing else.
 */
package com.prilavio.toolrecordercallcore;

import android.widget.CompoundButton;

class SettingCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final SettingItemHolder owner;

    SettingCheckedListener(SettingItemHolder owner) {
        this.owner = owner;
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        owner.activity.optionFlagI = z;
    }
}
