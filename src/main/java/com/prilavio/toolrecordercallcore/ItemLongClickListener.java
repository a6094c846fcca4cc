/*
 * Sends long clicks to the same onRecordingAction handler as normal clicks. Returning true marks
 * the long click as consumed.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class ItemLongClickListener implements View.OnLongClickListener {
    final RecordingDetailsController owner;

    ItemLongClickListener(RecordingDetailsController owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(final View view) {
        owner.onRecordingAction(view);
        return true;
    }
}
