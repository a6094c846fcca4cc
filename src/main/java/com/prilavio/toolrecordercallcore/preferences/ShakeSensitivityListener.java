/*
 * Maps the shake sensitivity seek bar to the "shake_value" threshold. Each progress change is
 * stored in the fragment's static progress field, and when the drag ends that value is converted
 * back to a threshold between 3 and 40 and committed.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.SharedPreferences;
import android.widget.SeekBar;

class ShakeSensitivityListener implements SeekBar.OnSeekBarChangeListener {
    final ShakePreferenceFragment fragment;
    final SharedPreferences preferences;

    ShakeSensitivityListener(ShakePreferenceFragment fragment, SharedPreferences preferences) {
        this.fragment = fragment;
        this.preferences = preferences;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
        // Only records the position; nothing is saved until the drag ends.
        ShakePreferenceFragment.progress = progressValue;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //Nothing to do here
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Reverse of the dialog's mapping: progress 70 gives (30 / 100) * 37 + 3 = 14.1, stored as
        // 14; progress 0 gives 40 and 100 gives 3.
        float calibratedValue = ((100 - ShakePreferenceFragment.progress) / 100.f) * 37.f + 3.0f;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("shake_value", Math.round(calibratedValue));
        editor.commit();
    }
}
