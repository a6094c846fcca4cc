package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * Missing-permission message: asks for the recording permissions again.
 */
class OptionsClickListener implements View.OnClickListener {
    final MainActivity activity;

    OptionsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        PermissionUtils.requestPermissionsIfNeeded(activity);
    }
}
