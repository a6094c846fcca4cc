package com.prilavio.toolrecordercallcore;

import android.os.Handler;
import android.os.Message;

/**
 * Receives the countdown ticks of RecordingCountdownTimer.
 */
class RecordingDetailsHandler extends Handler {
    final RecordingDetailsActivity activity;

    RecordingDetailsHandler(RecordingDetailsActivity activity) {
        this.activity = activity;
    }

    /**
     * Shows the seconds left as the toolbar subtitle; "-1" (a row was tapped) clears it.
     */
    @Override
    public void handleMessage(Message msg) {
        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setSubtitle("-1".equals(msg.obj) ? null : (String) msg.obj);
    }
}
