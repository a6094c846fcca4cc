/*
 * Click listener that does nothing when clicked; it just keeps the details activity it was built
 * with.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
    final RecordingDetailsActivity activity;

    NoOpClickListener(RecordingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {}
}
