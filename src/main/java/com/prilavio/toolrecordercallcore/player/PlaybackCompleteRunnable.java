/*
 * Puts the simple player's UI into its stopped state: the seek bar and elapsed text show the
 * stored playbackPosition, the button shows the play icon, and the screen may sleep again.
 */
package com.prilavio.toolrecordercallcore.player;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.SettingsUtil;

class PlaybackCompleteRunnable implements Runnable {

    final SimplePlayerActivity activity;

    PlaybackCompleteRunnable(SimplePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.seekBar.setProgress(SimplePlayerActivity.playbackPosition);
        activity.progressText.setText(SettingsUtil.formatDuration((long) SimplePlayerActivity.playbackPosition));
        activity.playButton.setImageResource(activity.playIcon);
        activity.findViewById(R.id.viewPlayer).setKeepScreenOn(false);
    }

}
