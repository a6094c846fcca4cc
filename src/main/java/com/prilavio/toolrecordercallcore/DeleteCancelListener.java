package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * Cancel in the cloud delete dialog. Nothing is deleted, and the action mode is only refreshed to
 * match the selection.
 */
class DeleteCancelListener implements View.OnClickListener
{
    final RecordingActionModeCallback owner;

    DeleteCancelListener(RecordingActionModeCallback owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View view)
    {
        owner.fragment.updateActionMode();
    }
}
