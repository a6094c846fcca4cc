/*
 * Seek bar listener for one call delay setting. While dragging, it keeps the delay in milliseconds
 * and shows it in seconds. On release, it stores a delay directly unless it is lower than the
 * getDelayDefault value, which the fragment must confirm first.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.SettingsUtil;

class DurationSeekListener implements SeekBar.OnSeekBarChangeListener {
    final RecorderSettingsFragment fragment;
    final TextView valueView;
    final int settingKey;
    final View summaryView;
    final int summaryId;
    /**
     * Last delay in milliseconds; it stays 0 if the bar is released without moving.
     */
    int progress;
    DurationSeekListener(RecorderSettingsFragment fragment, TextView valueView, int settingKey, View summaryView, int summaryId){
        this.fragment = fragment;
        this.valueView = valueView;
        this.settingKey = settingKey;
        this.summaryView = summaryView;
        this.summaryId = summaryId;
        this.progress = 0;
    }
    // each step is half a second, kept in milliseconds
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        progress = i * 500;
        // Example: step 3 stores 1500 and shows "1.5" followed by the sec string.
        valueView.setText(String.format("%.1f %s", i / 2f, fragment.getString(R.string.sec)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: with a getDelayDefault value of 2000, a release at 1500 goes to
        // confirmDelayedRecording; 2000 or more is stored at once with setDelayCall.
        int oldValue = SettingsUtil.getDelayDefault(fragment.context, settingKey);
        if (progress < oldValue){
            fragment.confirmDelayedRecording(summaryView, settingKey, progress, summaryId);
        } else{
            SettingsUtil.setDelayCall(fragment.context, settingKey, progress);
        }
    }
}
