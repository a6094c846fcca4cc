package com.solsalia.audioservice;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * Maps the media session's transport controls (media buttons, notification actions) onto the
 * service.
 */
class SessionCallback extends MediaSessionCompat.Callback {
    final MediaService service;

    SessionCallback(MediaService service) {
        this.service = service;
    }

    @Override
    public void onPlay() {
        service.resumePlayback();
    }

    @Override
    public void onPause() {
        service.pauseOnTransientLoss();
    }

    @Override
    public void onStop() {
        service.release();
    }

    @Override
    public void onSeekTo(long position) {
        service.seekTo((int) position);
    }
}
