/*
 * Rewinds the advanced player's seek bar to 0 and shows the play icon, leaving the elapsed-time
 * text as it is; it must run on the UI thread.
 */
package com.prilavio.toolrecordercallcore.player;

class ResetProgressIconRunnable implements Runnable {

    final AdvancedPlayerActivity activity;

    ResetProgressIconRunnable(AdvancedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.seekBar.setProgress(0);
        activity.playButton.setImageResource(activity.playIconRes);
    }

}
