/*
 * Toggles the simple player on the button click. While playing it pauses, shows the play icon and
 * lets the screen sleep. Otherwise it shows the pause icon and keeps the screen on, then resumes
 * the existing player from the stored position or starts playback anew.
 */
package com.prilavio.toolrecordercallcore.player;

import android.util.Log;
import android.view.View;

import com.prilavio.toolrecordercall.R;

class PlayPauseClickListener implements android.view.View.OnClickListener {

    final SimplePlayerActivity activity;

    PlayPauseClickListener(SimplePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            activity.playButton.setImageResource(activity.playIcon);
            activity.findViewById(R.id.viewPlayer).setKeepScreenOn(false);
            // A failed pause is only logged; the icon and screen flag have already switched.
            try {
                activity.mediaPlayer.pause();
            } catch (IllegalStateException e) {
                Log.d("PlayerActivity", "Pause Failed", e);
            }
        } else {
            activity.playButton.setImageResource(activity.pauseIcon);
            activity.findViewById(R.id.viewPlayer).setKeepScreenOn(true);
            if (activity.mediaPlayer != null) {
                try {
                    // Resumes from the static playbackPosition that is shared across the player
                    // classes.
                    activity.mediaPlayer.seekTo(SimplePlayerActivity.playbackPosition);
                    activity.mediaPlayer.start();
                } catch (IllegalStateException e) {
                    // The broken player is released and set to null first, so startPlayback begins
                    // from no player.
                    activity.mediaPlayer.release();
                    activity.mediaPlayer = null;
                    activity.startPlayback();
                }
            } else {
                activity.startPlayback();
            }
        }
    }

}
