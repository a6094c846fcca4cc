/*
 * Click handler for the restore button: it opens the restore dialog only after storage permissions
 * are confirmed.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.prilavio.toolrecordercallcore.PermissionUtils;
import com.prilavio.toolrecordercallcore.preferences.RestoreDialogs;

class RestoreClickListener implements View.OnClickListener {
    final RestoreRecordingsPage page;
    final AppCompatActivity activity;

    RestoreClickListener(RestoreRecordingsPage rr, AppCompatActivity a) {
        page = rr;
        activity = a;
    }

    @Override
    public void onClick(View v) {
        // If ensureStoragePermissions returns false, this click shows nothing, so the user has to
        // tap again once access is granted.
        if (PermissionUtils.ensureStoragePermissions((Activity) activity)) {
            new RestoreDialogs.RestoreDialog().show(activity.getSupportFragmentManager(), "restore");
        }
    }
}
