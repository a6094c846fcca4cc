/*
 * Dismisses the first queued message by polling messages, then redraws the message view and the
 * recording list.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class RecordingQueueClickListener
        implements View.OnClickListener
{
    final MainActivity activity;

    RecordingQueueClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.messages.poll();
        activity.refreshMessageView();
        activity.refreshList();
    }
}
