/*
 * When the audio service connects, the base class handling runs first and then the activity starts
 * playback, so this startPlayback call comes only after the connection exists.
 */
package com.prilavio.toolrecordercallcore.player;

import android.content.ComponentName;
import android.os.IBinder;

import com.solsalia.audioservice.PlaybackService;

class ServiceConnectionListener extends PlaybackService {
    final AdvancedPlayerActivity activity;

    @Override // com.solsalia.audioservice.PlaybackService, android.content.ServiceConnection
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        this.activity.startPlayback();
    }

    ServiceConnectionListener(AdvancedPlayerActivity activity) {
        this.activity = activity;
    }
}
