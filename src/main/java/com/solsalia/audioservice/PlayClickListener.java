package com.solsalia.audioservice;

import android.view.View;

/**
 * Close button of the floating record button: hides the overlay.
 */
class PlayClickListener implements View.OnClickListener {
    final MediaService.RecordOverlay overlay;

    PlayClickListener(MediaService.RecordOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onClick(View v) {
        overlay.hideOverlay();
    }
}
