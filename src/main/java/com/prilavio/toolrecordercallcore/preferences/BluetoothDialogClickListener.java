/*
 * Dialog button handler for the recorder settings fragment. For the bluetoothdisable type it finds
 * bluetooth_switch through the fragment's preferenceManager and checks it again; every other type
 * does nothing. preferenceManager must therefore be set before the click.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;
import android.support.v7.preference.TwoStatePreference;

class BluetoothDialogClickListener implements DialogInterface.OnClickListener {
    final RecorderSettingsFragment fragment;
    final BasePreferenceFragment.DialogType messageType;

    BluetoothDialogClickListener(RecorderSettingsFragment fragment, BasePreferenceFragment.DialogType messageType){
        this.fragment = fragment;
        this.messageType = messageType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (messageType){
            case bluetoothdisable:
                TwoStatePreference bluetoothSwitch = (TwoStatePreference)fragment.preferenceManager.findPreference("bluetooth_switch");
                bluetoothSwitch.setChecked(true);
                break;
        }
    }
}
