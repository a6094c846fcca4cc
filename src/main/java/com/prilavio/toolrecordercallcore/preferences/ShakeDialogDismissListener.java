/*
 * Stops the accelerometer feed when the sensitivity dialog closes, unregistering the fragment's
 * shake detector that showSensitivityDialog registered, so the sensor is read only while the
 * dialog is open.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;

class ShakeDialogDismissListener implements DialogInterface.OnDismissListener {
    final ShakePreferenceFragment fragment;

    ShakeDialogDismissListener(ShakePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        fragment.sensorManager.unregisterListener(fragment.shakeDetector);
    }
}
