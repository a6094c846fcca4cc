package com.prilavio.toolrecordercallcore;

import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Keeps the two boxes of the save-to-cloud dialog in the activity: optionFlagH is "save to the
 * cloud too", optionFlagI "always save to the cloud" (recorded by SettingCheckedListener), which
 * can only be ticked with the first.
 */
class SettingItemHolder implements CompoundButton.OnCheckedChangeListener {
    final RecordingDetailsActivity activity;
    final CheckBox automaticBox;

    SettingItemHolder(RecordingDetailsActivity activity, CheckBox automaticBox) {
        this.activity = activity;
        this.automaticBox = automaticBox;

        activity.optionFlagH = false;
        activity.optionFlagI = false;
        automaticBox.setEnabled(false);
        automaticBox.setOnCheckedChangeListener(new SettingCheckedListener(this));
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.optionFlagH = checked;
        automaticBox.setEnabled(checked);
        if (!checked) {
            automaticBox.setChecked(false);
        }
    }
}
