package com.solsalia.audioservice;

import android.view.View;

/**
 * The floating record button: toggles the call recording on the service's executor.
 */
class StopClickListener implements View.OnClickListener {
    final MediaService.RecordOverlay overlay;

    StopClickListener(MediaService.RecordOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onClick(View v) {
        overlay.service.scheduleServiceTask();
    }
}
