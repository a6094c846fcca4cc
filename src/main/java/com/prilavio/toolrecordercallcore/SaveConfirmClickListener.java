package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * OK listener for the save MutableDialog: each click starts a new thread running
 * DeleteSelectedRunnable, which closes the dialog and passes the selection to addRecordings.
 */
class SaveConfirmClickListener implements View.OnClickListener {

    final RecordingActionModeCallback owner;
    final MutableDialog dialog;

    SaveConfirmClickListener(RecordingActionModeCallback owner, MutableDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        new Thread(new DeleteSelectedRunnable(this)).start();
    }
}
