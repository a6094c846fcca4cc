package com.prilavio.toolrecordercallcore.player;

import com.prilavio.toolrecordercallcore.SettingsUtil;

/**
 * Copies the static playbackPosition into the seek bar and elapsed-time text; it touches views, so
 * it must run on the UI thread.
 */
class ProgressUpdateRunnable implements Runnable {

    final SimplePlayerActivity activity;

    ProgressUpdateRunnable(SimplePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.seekBar.setProgress(SimplePlayerActivity.playbackPosition);
        activity.progressText.setText(SettingsUtil.formatDuration((long) SimplePlayerActivity.playbackPosition));
    }

}
