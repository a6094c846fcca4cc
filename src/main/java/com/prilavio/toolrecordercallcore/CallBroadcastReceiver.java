package com.prilavio.toolrecordercallcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the service's local broadcasts and Bluetooth broadcasts to RecorderService.handleIntent.
 */
class CallBroadcastReceiver extends BroadcastReceiver {
    final RecorderService service;

    CallBroadcastReceiver(RecorderService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.handleIntent(context, intent);
    }
}
