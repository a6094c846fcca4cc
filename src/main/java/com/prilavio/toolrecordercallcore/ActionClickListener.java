/*
 * Click handler for the record button overlay that asks the RecorderService behind it to send its
 * toggle-recording intent.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class ActionClickListener
        implements View.OnClickListener
{
    final RecorderService.RecordButtonOverlay holder;

    ActionClickListener(RecorderService.RecordButtonOverlay holder)
    {
        this.holder = holder;
    }

    @Override
    public void onClick(View view)
    {
        holder.service.sendToggleRecordingIntent();
    }
}
