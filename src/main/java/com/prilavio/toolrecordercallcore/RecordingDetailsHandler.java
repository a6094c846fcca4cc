package com.prilavio.toolrecordercallcore;

import android.os.Handler;
import android.os.Message;

/**
 * Discards every message it receives.
 */
class RecordingDetailsHandler extends Handler {
    final RecordingDetailsActivity activity;

    RecordingDetailsHandler(RecordingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
    }
}
