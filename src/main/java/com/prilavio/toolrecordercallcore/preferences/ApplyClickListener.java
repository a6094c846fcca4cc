/*
 * Dialog button handler that, when clicked, hands its stored view, value and setting key to the
 * settings fragment's setSeekBarProgress, so the value confirmed in the dialog is applied to that
 * setting's seek bar.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;
import android.view.View;

class ApplyClickListener implements DialogInterface.OnClickListener {
    final RecorderSettingsFragment fragment;
    final View view;
    final int value;
    final int settingKey;

    ApplyClickListener(RecorderSettingsFragment fragment, View view, int value, int settingKey){
        this.fragment = fragment;
        this.view = view;
        this.value = value;
        this.settingKey = settingKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.setSeekBarProgress(view, value, settingKey);
    }
}
