package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;

/**
 * Button handler with no action; AlertDialog still closes the dialog itself.
 */
class NoOpClickListener implements DialogInterface.OnClickListener {
    final RecorderSettingsFragment fragment;
    NoOpClickListener(RecorderSettingsFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
