/*
 * Dialog button handler that moves a delay seek bar, through the fragment, to the larger of limit
 * and the getDelayDefault value for its key.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;
import android.view.View;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class ValueClickListener implements DialogInterface.OnClickListener {
    final RecorderSettingsFragment fragment;
    final int settingKey;
    final int limit;
    final View view;

    ValueClickListener(RecorderSettingsFragment fragment, int settingKey, int limit, View view){
        this.fragment = fragment;
        this.settingKey = settingKey;
        this.limit = limit;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int oldValue = SettingsUtil.getDelayDefault(fragment.context, settingKey);
        // Example: with a stored default of 2000, limit 1000 sets 2000 and limit 3000 sets 3000;
        // equal values take the else branch with the same result.
        if (limit < oldValue) {
            fragment.setSeekBarProgress(view, oldValue, settingKey);
        } else {
            fragment.setSeekBarProgress(view, limit, settingKey);
        }
    }
}
