package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * Closes the multiselect message: drops the head of the startup queue and redraws the banner.
 */
class QueuePollClickListener implements View.OnClickListener {
    final MainActivity activity;

    QueuePollClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startupMessages.poll();
        activity.refreshMessageView();
    }
}
