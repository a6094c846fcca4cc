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
        // The page manager is notified before the permission request starts, so it has seen the
        // request when the result arrives.
        page.pageManager.onPermissionRequest();
        PermissionUtils.requestPermissionsIfNeeded(activity);
    }
}
