/*
 * Adapts the bound audio service to the PlayerEngine interface used by the player screens. Only
 * isPlaying and setGainLevel reach the service, through the activity's serviceConnection. The
 * lifecycle and seeking methods do nothing and the numeric getters report 0, so position and
 * duration are read from the service directly, as ProgressUpdateRunnable2 does.
 */
package com.prilavio.toolrecordercallcore.player;

import android.media.MediaPlayer;

import app.audio.player.PlayerEngine;

// Player facade whose playback runs in the bound audio service
class ServicePlayerWrapper implements PlayerEngine {
    /**
     * Supplies serviceConnection on each call; the connection may be null until the service is
     * bound, and both delegating methods check for that.
     */
    final AdvancedPlayerActivity activity;

    @Override // app.audio.player.PlayerEngine
    public void reset() {
    }

    ServicePlayerWrapper(AdvancedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override // app.audio.player.PlayerEngine
    public void seekTo(int msec) {
    }

    @Override // app.audio.player.PlayerEngine
    public void pause() {
    }

    @Override // app.audio.player.PlayerEngine
    public void start() {
    }

    @Override // app.audio.player.PlayerEngine
    public int getCurrentPosition() {
        return 0;
    }

    @Override // app.audio.player.PlayerEngine
    public int getAudioSessionId() {
        return 0;
    }

    @Override // app.audio.player.PlayerEngine
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
    }

    @Override // app.audio.player.PlayerEngine
    public void stop() {
    }

    @Override // app.audio.player.PlayerEngine
    public void setDataSource(String audioPath) {
    }

    @Override // app.audio.player.PlayerEngine
    public int getDuration() {
        return 0;
    }

    @Override // app.audio.player.PlayerEngine
    public boolean prepare() {
        // Reports false because no local preparation takes place.
        return false;
    }

    @Override // app.audio.player.PlayerEngine
    public void release() {
    }

    @Override // app.audio.player.PlayerEngine
    public boolean isPlaying() {
        // Without a connection the player reads as stopped.
        if (this.activity.serviceConnection != null) {
            return this.activity.serviceConnection.getService().isPlaying();
        }
        return false;
    }

    @Override // app.audio.player.PlayerEngine
    public boolean isCustomDecoder() {
        // Returning true makes callers that test isCustomDecoder, such as applyVolumeLimit and
        // resetLoudness, forward the loudness level to setGainLevel.
        return true;
    }

    @Override // app.audio.player.PlayerEngine
    public void setGainLevel(int loudness) {
        if (this.activity.serviceConnection != null) {
            this.activity.serviceConnection.getService().setGainLevel(loudness);
        }
    }
}
