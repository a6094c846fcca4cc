package com.solsalia.audioservice;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import app.audio.player.PlayerEngine;
import app.audio.player.PlayerFactory;

import com.solsalia.audioservice.api.AudioTrack2;
import com.solsalia.audioservice.api.Tagged;
import com.solsalia.audioservice.api.TrackMetadata;

import java.io.IOException;

/**
 * MediaService's player: plays one track at a time through the PlayerEngine chosen in the
 * preferences. State codes: 0 stopped, 3 playing, 4 paused.
 */
class AudioPlayer implements MediaPlayer.OnCompletionListener {

    private final MediaService service;
    private PlayerEngine engine;
    private TrackMetadata track;
    private Tagged stateListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private boolean paused = false;
    private boolean gainEnabled = false;
    private int gainLevel = 0;

    AudioPlayer(MediaService service) {
        this.service = service;
    }

    Bitmap getIcon() {
        return track != null ? track.getIcon() : null;
    }

    String getTitle() {
        return track != null ? track.getTitle() : null;
    }

    String getSubtitle() {
        return track != null ? track.getSubtitle() : null;
    }

    PendingIntent getContentIntent() {
        return track != null ? track.getContentIntent() : null;
    }

    /**
     * Position and duration of the current track. Throws IllegalStateException when nothing is
     * loaded.
     */
    AudioTrack2 getPosition() {
        if (engine == null) {
            throw new IllegalStateException("No track");
        }
        return new AudioTrack2(engine.getCurrentPosition(), engine.getDuration());
    }

    int getPlaybackState() {
        if (engine == null) {
            return 0;
        }
        return paused ? 4 : 3;
    }

    boolean isPaused() {
        return engine != null && paused;
    }

    boolean isPlaying() {
        return engine != null && !paused && engine.isPlaying();
    }

    /**
     * A track is loaded, playing or paused.
     */
    boolean isActive() {
        return engine != null;
    }

    void setStateListener(Tagged listener) {
        this.stateListener = listener;
    }

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Loads the track and starts playing it from the beginning.
     */
    void prepare(TrackMetadata source) throws IOException {
        releaseEngine();
        track = source;
        engine = new PlayerFactory(service).createPlayer();
        engine.setOnCompletionListener(this);
        try {
            engine.setDataSource(source.getArtist());
            if (!engine.prepare()) {
                throw new IOException("No playable track in " + source.getArtist());
            }
        } catch (IOException e) {
            releaseEngine();
            throw e;
        }
        applyGain();
        engine.start();
        paused = false;
    }

    void pause() {
        if (isPlaying()) {
            engine.pause();
            paused = true;
        }
    }

    void resumeIfActive() {
        if (isPaused()) {
            engine.start();
            paused = false;
        }
    }

    /**
     * Resumes a paused track or plays the last track again. False when there is nothing to play.
     */
    boolean playOrResume() throws IOException {
        if (isPaused()) {
            resumeIfActive();
            return true;
        }
        if (engine == null && track != null) {
            prepare(track);
            return true;
        }
        return false;
    }

    void stopPlayback() {
        if (engine != null) {
            engine.stop();
        }
        releaseEngine();
    }

    void seekTo(int position) {
        if (engine != null) {
            engine.seekTo(position);
        }
    }

    /**
     * Whether this player applies the gain level itself.
     */
    void setSimpleMode(boolean gainEnabled) {
        this.gainEnabled = gainEnabled;
        applyGain();
    }

    /**
     * Gain level in dB, applied when the gain is enabled.
     */
    void setVolume(int level) {
        this.gainLevel = level;
        applyGain();
    }

    private void applyGain() {
        if (engine != null) {
            engine.setGainLevel(gainEnabled ? gainLevel : 0);
        }
    }

    private void releaseEngine() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
        paused = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        releaseEngine();
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }
}
