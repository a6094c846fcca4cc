/*
 * Dialog button handler that undoes manual recorder settings by pushing stored values back into
 * the fragment's preferences, then switches automatic configuration off.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;
import android.support.v7.preference.TwoStatePreference;

import com.prilavio.toolrecordercallcore.SettingsUtil;

/**
 * Restores the file type or loudness summary from storage, rebuilds the file types and enabled
 * states for manual configuration, and unchecks automatic configuration.
 */
class ResetSettingsClickListener implements DialogInterface.OnClickListener {
    final RecorderSettingsFragment fragment;

    ResetSettingsClickListener(RecorderSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Below SDK 16, the saved manual format is written back into the file type preference and
        // summary. Otherwise only the loudness summary is refreshed from stored loudness_level or
        // its default.
        if (SettingsUtil.isSdkBelow(16)) {
            // The default file type must be numeric text, since Integer.parseInt converts it for
            // use as the fallback.
            int old = SettingsUtil.readIntPref(fragment.getActivity(), "old_sdk_manual_audio_foramt", Integer.parseInt(SettingsUtil.getDefaultFileType()));
            fragment.fileTypePreference.setValue(String.valueOf(old));
            fragment.updatePreferenceSummary("file_type", String.valueOf(old));
        } else {
            int defaultValue = SettingsUtil.readIntPref(fragment.getActivity(), "loudness_level", SettingsUtil.getDefaultLoudness());
            fragment.updatePreferenceSummary("loudness_level", String.format("%d", defaultValue));
        }
        // Both SDK paths then apply the loudness preset and disable automatic configuration before
        // the switch itself is unchecked.
        fragment.applyLoudnessPreset(false);
        fragment.setAutomaticConfigEnabled(false);
        TwoStatePreference autoConfigPref = (TwoStatePreference) fragment.preferenceManager.findPreference("automatic_configuration_switch");
        autoConfigPref.setChecked(false);
    }
}
