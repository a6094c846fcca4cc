/*
 * Handles the cancel button of the service-run dialog on the main settings screen. For that type
 * it only refreshes the recording notification, through the RecordingNotification instance for the
 * fragment's baseContext. The service setting is left untouched, and other dialog types do
 * nothing.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;

import com.prilavio.toolrecordercallcore.RecordingNotification;

class ServiceRunCancelListener implements DialogInterface.OnClickListener {
    final MainPreferenceFragment fragment;
    final BasePreferenceFragment.DialogType dialogType;

    ServiceRunCancelListener(MainPreferenceFragment fragment, BasePreferenceFragment.DialogType dialogType) {
        this.fragment = fragment;
        this.dialogType = dialogType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.dialogType) {
            case servicerun:
                RecordingNotification.getInstance(this.fragment.baseContext).refreshRecordingNotification();
                break;
            default:
                break;
        }
    }
}
