/*
 * Copies the audio service's duration and position into the activity's seek bar and time labels.
 * It touches views, so it has to run on the UI thread, for example posted through a Handler.
 */
package com.prilavio.toolrecordercallcore.player;

import com.solsalia.audioservice.api.AudioTrack2;
import com.prilavio.toolrecordercallcore.SettingsUtil;

class ProgressUpdateRunnable2 implements Runnable {
    final AudioTrack2 audioService;
    final AdvancedPlayerActivity activity;

    ProgressUpdateRunnable2(AdvancedPlayerActivity advancedPlayerActivity, AudioTrack2 audioTrack2) {
        this.activity = advancedPlayerActivity;
        this.audioService = audioTrack2;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Max is set before progress so the position is not clamped to an older, shorter maximum;
        // both values are narrowed to int.
        this.activity.seekBar.setMax((int) this.audioService.getDuration());
        this.activity.seekBar.setProgress((int) this.audioService.getPosition());
        this.activity.durationView.setText(SettingsUtil.formatDuration(this.audioService.getDuration()));
        this.activity.callProgressView.setText(SettingsUtil.formatDuration(this.audioService.getPosition()));
    }
}
