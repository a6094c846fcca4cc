/*
 * Forwards each view click to the owning RecordingDetailsController's onRecordingAction, passing
 * the clicked view unchanged.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final RecordingDetailsController owner;

    ItemClickListener(RecordingDetailsController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View view) {
        owner.onRecordingAction(view);
    }
}
