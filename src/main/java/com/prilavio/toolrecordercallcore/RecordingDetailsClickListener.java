/*
 * Dialog click listener that keeps a reference to the recording details activity; its click
 * callback does nothing.
 */
package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

class RecordingDetailsClickListener implements DialogInterface.OnClickListener
{
    final RecordingDetailsActivity activity;

    RecordingDetailsClickListener(RecordingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
