/*
 * Countdown that posts the seconds left to the activity's handler on each tick and finishes the
 * activity when time runs out, unless loading completed first.
 */
package com.prilavio.toolrecordercallcore;

import android.os.CountDownTimer;
import android.os.Message;

class RecordingCountdownTimer extends CountDownTimer {
    final RecordingDetailsActivity activity;
    boolean finished = false;

    RecordingCountdownTimer(RecordingDetailsActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        if (!finished) {
            activity.finish();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        Message msg = activity.handler.obtainMessage();
        // Once finishedLoading is seen, "-1" is sent and finished is latched, so onFinish leaves
        // the activity open.
        if (activity.finishedLoading) {
            msg.obj = Integer.toString(-1);
            finished = true;
        } else {
            // Integer division truncates, so 4,900 ms left is shown as "4".
            int tempInt = (int)(millisUntilFinished / 1000);
            msg.obj = Integer.toString(tempInt);
        }
        activity.handler.sendMessage(msg);
    }
}
