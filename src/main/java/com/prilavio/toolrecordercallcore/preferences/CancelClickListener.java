/*
 * Dialog button handler that keeps the settings fragment but does nothing on click, so pressing it
 * only closes the dialog.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final RecorderSettingsFragment fragment;

    CancelClickListener(RecorderSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
