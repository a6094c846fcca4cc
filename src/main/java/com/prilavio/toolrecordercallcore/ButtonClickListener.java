/*
 * Click handler that removes the record button view through the RecorderService overlay that owns
 * it.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class ButtonClickListener
        implements View.OnClickListener
{
    final RecorderService.RecordButtonOverlay holder;

    ButtonClickListener(RecorderService.RecordButtonOverlay holder)
    {
        this.holder = holder;
    }

    @Override
    public void onClick(View view)
    {
       holder.removeRecordButtonView();
    }
}
