package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * Closes the bluetooth message for good and redraws the banner.
 */
class BluetoothMessageClickListener implements View.OnClickListener {
    final MainActivity activity;

    BluetoothMessageClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AppConfig.setBluetoothMessageFlag(activity, false);
        activity.reloadMessages();
    }
}
