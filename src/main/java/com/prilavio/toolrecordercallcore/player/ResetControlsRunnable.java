/*
 * Returns the player controls to the idle state: the seek bar accepts input again and the button
 * shows the play icon.
 */
package com.prilavio.toolrecordercallcore.player;

class ResetControlsRunnable implements Runnable {
    final AdvancedPlayerActivity activity;

    ResetControlsRunnable(AdvancedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.seekBar.setEnabled(true);
        this.activity.playButton.setImageResource(this.activity.playIconRes);
    }
}
