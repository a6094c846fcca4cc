/*
 * Returns the advanced player's controls to the start: the seek bar goes to 0, the elapsed-time
 * view shows a formatted zero duration, and the button shows the play icon.
 */
package com.prilavio.toolrecordercallcore.player;

import com.prilavio.toolrecordercallcore.SettingsUtil;

class ResetPlaybackUiRunnable implements Runnable {

    final AdvancedPlayerActivity activity;

    ResetPlaybackUiRunnable(AdvancedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.seekBar.setProgress(0);
        activity.callProgressView.setText(SettingsUtil.formatDuration(0L));
        activity.playButton.setImageResource(activity.playIconRes);
    }

}
