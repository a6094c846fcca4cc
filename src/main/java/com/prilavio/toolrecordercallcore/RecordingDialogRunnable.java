/*
 * Shows a ten-second snackbar on the given view. Its Edit action opens contact editing through
 * EditCallClickListener, which reads the activity, fragment and recording kept in this runnable's
 * fields.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.prilavio.toolrecordercall.R;

/**
 * Shows a snackbar that offers to edit the call details of the recording.
 */
final class RecordingDialogRunnable implements Runnable {

    final View view;
    final Activity activity;
    final RecordingListFragment fragment;
    final RecordingEntry recording;

    RecordingDialogRunnable(View view, Activity activity, RecordingListFragment fragment, RecordingEntry recording) {
        this.view = view;
        this.activity = activity;
        this.fragment = fragment;
        this.recording = recording;
    }

    @Override
    public void run() {
        // The duration is given as 10000 milliseconds rather than a LENGTH constant, and the
        // action text color comes from the snackActionColor resource.
        Snackbar snackbar = Snackbar
                .make(view,
                        activity.getString(R.string.edit_call_details),
                        10000)
                .setAction(R.string.edit, new EditCallClickListener(this))
                .setActionTextColor(activity.getResources().getColor(R.color.snackActionColor));
        snackbar.show();
    }

}
