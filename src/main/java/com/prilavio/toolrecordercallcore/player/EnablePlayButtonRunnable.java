/*
 * Re-enables the advanced player's seek bar and switches the play button to the pause icon; it
 * touches views, so it must run on the UI thread.
 */
package com.prilavio.toolrecordercallcore.player;

class EnablePlayButtonRunnable implements Runnable {

    final AdvancedPlayerActivity activity;

    EnablePlayButtonRunnable(AdvancedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.seekBar.setEnabled(true);
        activity.playButton.setImageResource(activity.pauseIconRes);
    }

}
