/*
 * Click listener that calls deleteRecording on the details activity, passing true as its second
 * argument and, as its first, the opposite of whether the state source reports muted; e.g. muted
 * gives (false, true).
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class RecordingToggleClickListener implements View.OnClickListener {
    final MutableDialog stateSource;
    final RecordingDetailsActivity activity;

    RecordingToggleClickListener(RecordingDetailsActivity activity, MutableDialog stateSource) {
        this.activity = activity;
        this.stateSource = stateSource;
    }

    @Override
    public void onClick(View v) {
        final boolean muted = stateSource.isMuted();
        if (muted) {
            activity.deleteRecording(false, true);
        } else {
            activity.deleteRecording(true, true);
        }
    }
}
