/*
 * Moves only the advanced player's seek bar back to 0; post it to the UI thread.
 */
package com.prilavio.toolrecordercallcore.player;

class ResetProgressRunnable implements Runnable {

    final AdvancedPlayerActivity activity;

    ResetProgressRunnable(AdvancedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.seekBar.setProgress(0);
    }

}
