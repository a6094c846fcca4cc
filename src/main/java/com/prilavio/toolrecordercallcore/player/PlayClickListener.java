/*
 * Forwards play-button clicks to the bound playback service, which toggles playback and reports
 * through the activity's playback listener.
 */
package com.prilavio.toolrecordercallcore.player;

import android.view.View;

class PlayClickListener implements View.OnClickListener {
    final AdvancedPlayerActivity activity;

    PlayClickListener(AdvancedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // Clicks that arrive before the connection or the listener exists are ignored.
        if (this.activity.serviceConnection != null && this.activity.playbackListener != null) {
            this.activity.serviceConnection.getService().togglePlayback(this.activity.playbackListener);
        }
    }
}
