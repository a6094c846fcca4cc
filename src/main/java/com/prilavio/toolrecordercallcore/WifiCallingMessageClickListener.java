package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * Closes the Wi-Fi calling message for good and redraws the banner.
 */
class WifiCallingMessageClickListener implements View.OnClickListener {
    final MainActivity activity;

    WifiCallingMessageClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SettingsUtil.writeBooleanPref(activity, "usr_msg_wifi_calling_visible", false);
        activity.reloadMessages();
    }
}
