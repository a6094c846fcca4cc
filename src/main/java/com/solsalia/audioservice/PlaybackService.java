package com.solsalia.audioservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solsalia.audioservice.api.PlaybackListener;

/**
 * Binds a client to MediaService. The listener may be set before binding; it is handed to the
 * service as soon as the connection is made.
 */
public class PlaybackService implements ServiceConnection, MediaServiceConnection {

    private MediaService service;
    private PlaybackListener listener;

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
        if (service != null) {
            service.setProgressListener(listener);
        }
    }

    /**
     * The bound service, or null before the connection is made.
     */
    public MediaService getService() {
        return service;
    }

    @Override
    public MediaService getControl() {
        return service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((MediaService.LocalBinder) binder).getService();
        service.setProgressListener(listener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
