package com.solsalia.audioservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler on the service's main thread; messages go to the recorder.
 */
class MessageHandler extends Handler {
    final MediaService service;

    MessageHandler(MediaService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message message) {
        if (service.recorder != null) {
            service.recorder.onMessage(message);
        }
    }
}
