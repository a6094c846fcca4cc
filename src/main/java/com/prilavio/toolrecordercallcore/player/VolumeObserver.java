/*
 * Watches whatever URI it is registered on and, on each change, reads the music stream volume.
 * While the volume is below the maximum, it calls onAudioRouteChanged(true) on its context, which
 * therefore must be a SimplePlayerActivityLowLevel.
 */
package com.prilavio.toolrecordercallcore.player;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {
    private Object lock = null;
    private Context context = null;
    private AudioManager audioManager;

    public VolumeObserver(Context ctx_, Handler handler) {
        super(handler);
        context = ctx_;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        lock = new Object();
    }

    @Override
    public void onChange(boolean flag) {
        super.onChange(flag);

        // The lock serializes onChange bodies; the Handler passed to super decides which thread
        // they run on.
        synchronized (lock) {
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int mx = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // For example, a volume of 7 out of 15 triggers the call, while 15 out of 15 does not.
            if (mx > current) {
                ((SimplePlayerActivityLowLevel) context).onAudioRouteChanged(true);
            }
        }
    }
}
