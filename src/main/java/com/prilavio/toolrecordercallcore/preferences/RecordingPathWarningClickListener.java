/*
 * Handles the confirm button of warning dialogs raised by RecordingSettingsFragment, choosing the
 * action by the DialogType it was built with. A recording-path reset writes the default path to
 * the summary and to "recording_path", then moves storage back to internal. A smaller inbox limit
 * is applied from the stored value, and the external SD warning selects storage choice 1. Other
 * dialog types do nothing.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class RecordingPathWarningClickListener implements DialogInterface.OnClickListener {
    final RecordingSettingsFragment fragment;
    final BasePreferenceFragment.DialogType warning;
    /**
     * Used only by decrease_inbox_size_warning, which hands it unchanged to applyInboxLimitValue.
     */
    final Object value;

    RecordingPathWarningClickListener(RecordingSettingsFragment fragment, BasePreferenceFragment.DialogType warning, Object value) {
        this.fragment = fragment;
        this.warning = warning;
        this.value = value;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(warning){
            case resetrecordingspath:
                // The summary and the stored "recording_path" are both set to the default, so the
                // screen matches the preference without a reload.
                fragment.recordingPathPref.setSummary(SettingsUtil.DEFAULT_RECORDING_PATH);
                SettingsUtil.writeStringPref(fragment.context, "recording_path",  SettingsUtil.DEFAULT_RECORDING_PATH);
                fragment.resetStorageToInternal();
                break;
            case decrease_inbox_size_warning:
                fragment.applyInboxLimitValue(value);
                break;
            case external_sd_warning:
                // Confirming the external SD warning applies storage choice 1; value is ignored
                // for this type.
                fragment.applyStorageChoice(1);
                break;
        }
    }
}
