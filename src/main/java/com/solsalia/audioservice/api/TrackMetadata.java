package com.solsalia.audioservice.api;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * A track to play, with what the media session and the playback notification show for it.
 */
public interface TrackMetadata {

    /**
     * The path of the audio file to play.
     */
    String getArtist();

    Bitmap getIcon();

    String getSubtitle();

    String getTitle();

    /**
     * Opened when the playback notification is tapped.
     */
    PendingIntent getContentIntent();
}
