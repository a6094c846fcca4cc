/*
 * Supplies notification content from the advanced player activity: its file path as artist, the
 * contact photo as icon, the phoneNumber extra as subtitle and the display name as title. The
 * content intent reopens the player with the same call extras and "continue" set to true.
 */
package com.prilavio.toolrecordercallcore.player;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import com.solsalia.audioservice.api.TrackMetadata;

class PlayerNotificationProvider implements TrackMetadata {

    final AdvancedPlayerActivity activity;

    PlayerNotificationProvider(AdvancedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public String getArtist() {
        return activity.filePath;
    }

    @Override
    public Bitmap getIcon() {
        return activity.contactPhoto != null ? activity.contactPhoto : null;
    }

    @Override
    public String getSubtitle() {
        return activity.intent.getStringExtra("phoneNumber");
    }

    @Override
    public String getTitle() {
        return activity.getDisplayName();
    }

    @Override
    public PendingIntent getContentIntent() {
        final Intent resultIntent = new Intent(activity, AdvancedPlayerActivity.class);
        resultIntent.putExtra("id", activity.callId);
        resultIntent.putExtra("contactkey", activity.contactKey);
        resultIntent.putExtra("filepath", activity.filePath);
        resultIntent.putExtra("name", activity.contactName);
        resultIntent.putExtra("duration", activity.duration);
        resultIntent.putExtra("continue", true);
        // Request code 222 with FLAG_UPDATE_CURRENT makes each call refresh the extras of the same
        // pending intent instead of creating another one.
        return PendingIntent.getActivity(activity, 222, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
