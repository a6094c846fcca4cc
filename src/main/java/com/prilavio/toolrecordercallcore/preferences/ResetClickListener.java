/*
 * Click handler for the delay dialog's negative button, installed by DialogShowListener. It
 * reaches the fragment and dialog view through that listener and resets both delay settings, keys
 * 0 and 1.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.view.View;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class ResetClickListener implements View.OnClickListener {
    final DialogShowListener showListener;

    ResetClickListener(DialogShowListener listener) {
        showListener = listener;
    }

    // resets both delay seek bars and stores their default values
    @Override
    public void onClick(View v) {
        // initSeekBar is given the getDelayDefault value for each key together with the shared
        // dialog view, and runs before anything is stored.
        showListener.fragment.initSeekBar(
                showListener.view,
                SettingsUtil.getDelayDefault(
                        showListener.fragment.context,
                        0
                ),
                0
        );
        showListener.fragment.initSeekBar(
                showListener.view,
                SettingsUtil.getDelayDefault(
                        showListener.fragment.context,
                        1
                ),
                1
        );

        // Stored values are read again from getDelayDefault rather than from the bars, so each
        // stored delay equals the value its bar was given.
        SettingsUtil.setDelayCall(showListener.fragment.context,
                0,
                SettingsUtil.getDelayDefault(
                        showListener.fragment.context,
                        0
                )
        );
        SettingsUtil.setDelayCall(showListener.fragment.context,
                1,
                SettingsUtil.getDelayDefault(
                        showListener.fragment.context,
                        1
                )
        );
    }
}
