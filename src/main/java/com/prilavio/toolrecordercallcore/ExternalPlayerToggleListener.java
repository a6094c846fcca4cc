/*
 * Click handler with the same body as ExternalPlayerToggleClickListener: it plays the recording
 * with the negated "external_player" preference, which reads false when unset.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class ExternalPlayerToggleListener implements View.OnClickListener {
    final RecordingDetailsActivity activity;

    ExternalPlayerToggleListener(RecordingDetailsActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.playRecording(!activity.prefs.getBoolean("external_player", false));
    }
}
