package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.widget.Toast;

import com.prilavio.toolrecordercall.R;

/**
 * Posted to the UI thread when no app can play the recording externally.
 */
class ToastRunnable implements Runnable {
    final Activity activity;

    ToastRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, activity.getResources().getString(R.string.no_external_player), Toast.LENGTH_LONG).show();
    }
}
