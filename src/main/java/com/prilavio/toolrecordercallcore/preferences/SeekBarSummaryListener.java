/*
 * Seek bar listener for the loudness dialog that shows the raw step while dragging. On release, it
 * stores the step with setLoudnessLevel and, if the owner's preferenceManager is set, updates the
 * static loudnessPreference summary.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.widget.SeekBar;
import android.widget.TextView;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class SeekBarSummaryListener implements SeekBar.OnSeekBarChangeListener {
    final RecorderSettingsFragment.LoudnessDialogFragment owner;
    final TextView valueView;
    /**
     * Last step reported by the bar; it stays 0 if released without moving.
     */
    int progress;

    SeekBarSummaryListener(RecorderSettingsFragment.LoudnessDialogFragment owner, TextView valueView) {
        this.owner = owner;
        this.valueView = valueView;
        this.progress = 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        progress = i;
        valueView.setText(String.format("%d", i));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        SettingsUtil.setLoudnessLevel(owner.getActivity(), progress);
        //update preference summary
        if (owner.preferenceManager != null) {
            // The summary uses the level read back from storage, so it shows whatever
            // setLoudnessLevel kept rather than progress itself.
            RecorderSettingsFragment.loudnessPreference.setSummary(String.format("%d", SettingsUtil.getLoudnessLevel(owner.getActivity())));
        }
    }
}
