package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * Snackbar action listener that opens contact editing for the recording held by a
 * RecordingDialogRunnable, passing its activity, its fragment, the shared contactSource and 1.
 */
class EditCallClickListener implements View.OnClickListener {

    final RecordingDialogRunnable editState;

    EditCallClickListener(RecordingDialogRunnable editState) {
        this.editState = editState;
    }

    @Override
    public void onClick(View v) {
        ContactLookup.editContact(editState.activity, editState.fragment,
                editState.recording, ContactSetFragment.contactSource, 1);
    }
}
