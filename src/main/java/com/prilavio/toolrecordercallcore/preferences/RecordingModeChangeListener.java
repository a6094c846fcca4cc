/*
 * Reacts to the recording mode switch by turning its checked state into a mode number, storing it
 * as "recording_mode", showing the matching fragment, applying the mode to the activity and
 * sending a settings update through RecordingModeConfig.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.widget.CompoundButton;

import com.prilavio.toolrecordercallcore.RecordingModeConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;

class RecordingModeChangeListener implements CompoundButton.OnCheckedChangeListener {
    final RecordingModePreferenceActivity activity;

    RecordingModeChangeListener(RecordingModePreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int mode = 0;
        if (isChecked) {
            final boolean oldSdk = SettingsUtil.readBooleanPref(activity.context,
                    "built_in_recorder", false);
            // For example, unchecked gives 0, checked with "built_in_recorder" true gives 2, and
            // checked otherwise gives 1.
            mode = oldSdk ? 2 : 1;
        }
        // The value is stored first, then the same mode is passed to the UI and the other
        // components.
        SettingsUtil.writeIntPref(activity.context, "recording_mode", mode);
        activity.showModeFragment(mode);
        RecordingModePreferenceActivity.applyRecordingMode(activity, mode);
        RecordingModeConfig.sendSettingsUpdate(activity.context);
    }

}
