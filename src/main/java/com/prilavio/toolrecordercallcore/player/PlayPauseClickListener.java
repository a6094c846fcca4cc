package com.prilavio.toolrecordercallcore.player;

import android.util.Log;
import android.view.View;

import com.prilavio.toolrecordercall.R;

/**
 * Toggles playback and keeps the screen on only while playing.
 */
class PlayPauseClickListener implements android.view.View.OnClickListener {

    final SimplePlayerActivity activity;

    PlayPauseClickListener(SimplePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.player != null && activity.player.isPlaying()) {
            activity.playButton.setImageResource(activity.playIconRes);
            activity.findViewById(R.id.viewPlayer).setKeepScreenOn(false);
            try {
                activity.player.pause();
            } catch (IllegalStateException e) {
                Log.d("PlayerActivity", "Pause Failed", e);
            }
        } else {
            activity.playButton.setImageResource(activity.pauseIconRes);
            activity.findViewById(R.id.viewPlayer).setKeepScreenOn(true);
            if (activity.player != null) {
                try {
                    // Resumes from the shared static position, so playback continues where the UI
                    // last showed it.
                    activity.player.seekTo(SimplePlayerActivity.currentPosition);
                    activity.player.start();
                } catch (IllegalStateException e) {
                    // A player in an illegal state is released and replaced by a fresh start.
                    activity.player.release();
                    activity.player = null;
                    activity.startPlayback();
                }
            } else {
                activity.startPlayback();
            }
        }
    }

}
