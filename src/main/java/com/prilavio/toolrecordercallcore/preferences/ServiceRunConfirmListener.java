/*
 * Handles the confirm button of the service-run dialog. It unchecks the service_run switch,
 * records the stopped state with AppConfig.setServiceRun, then refreshes the recording
 * notification. Any other dialog type does nothing.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;
import android.support.v7.preference.TwoStatePreference;

import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.RecordingNotification;

class ServiceRunConfirmListener implements DialogInterface.OnClickListener {
    final MainPreferenceFragment fragment;
    final BasePreferenceFragment.DialogType dialogType;

    ServiceRunConfirmListener(MainPreferenceFragment fragment, BasePreferenceFragment.DialogType dialogType) {
        this.fragment = fragment;
        this.dialogType = dialogType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.dialogType) {
            case servicerun:
                ((TwoStatePreference) this.fragment.preferenceManager.findPreference("service_run")).setChecked(false);
                AppConfig.setServiceRun(this.fragment.baseContext, false);
                // The same refresh as on cancel, but it runs after the service flag has been set
                // to false.
                RecordingNotification.getInstance(this.fragment.baseContext).refreshRecordingNotification();
                return;
            default:
                return;
        }
    }
}
