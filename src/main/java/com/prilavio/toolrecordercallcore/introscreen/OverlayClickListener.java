/*
 * Click handler for the overlay button: it notifies the page's navigationListener through
 * onReturned, then starts the overlay permission request for the activity.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.prilavio.toolrecordercallcore.AlertsPreference;

class OverlayClickListener implements View.OnClickListener {
    final OverlayPermissionPage page;
    final AppCompatActivity activity;

    OverlayClickListener(OverlayPermissionPage ra, AppCompatActivity a) {
        page = ra;
        activity = a;
    }

    @Override
    public void onClick(View v) {
        page.navigationListener.onReturned();
        AlertsPreference.requestOverlayPermission(activity);
    }
}
