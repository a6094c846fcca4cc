/*
 * Dismisses the current startup message: marks the welcome header at this position as not shown,
 * removes the head of startupMessages, then redraws the message view and the list.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class QueueItemClickListener
        implements View.OnClickListener
{
    final int position;
    final MainActivity activity;

    QueueItemClickListener(MainActivity activity, int position)
    {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(View view)
    {
        WelcomeHeaderPrefs.setWelcomeHeaderShown(activity, position, false);
        activity.startupMessages.poll();
        activity.refreshMessageView();
        activity.refreshList();
    }
}
