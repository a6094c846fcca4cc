package com.solsalia.audioservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Pauses playback when the audio output becomes noisy, for example when headphones are unplugged.
 */
class MediaButtonReceiver2 extends BroadcastReceiver {
    final MediaService service;

    MediaButtonReceiver2(MediaService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())
                && service.isPlaying()) {
            service.pauseOnTransientLoss();
        }
    }
}
