package com.prilavio.toolrecordercallcore.introscreen;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.prilavio.toolrecordercallcore.PermissionUtils;

class PermissionsClickListener implements View.OnClickListener {
    final GivePermissionsPage page;
    final AppCompatActivity activity;

    PermissionsClickListener(GivePermissionsPage gp, AppCompatActivity a) {
        page = gp;
        activity = a;
    }

    @Override
    public void onClick(View v) {
        // The activity is told before the permission request starts, so the pause the system
        // dialog causes does not finish the intro.
        page.leaveListener.onLeaving();
        PermissionUtils.requestPermissionsIfNeeded(activity);
    }
}
