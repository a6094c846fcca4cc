/*
 * Runs after the save confirmation: it closes the MutableDialog, reads its checkbox, passes the
 * selected recordings to the fragment listener's addRecordings, and refreshes the details when
 * exactly one recording is selected.
 */
package com.prilavio.toolrecordercallcore;

class DeleteSelectedRunnable implements Runnable {

    final SaveConfirmClickListener owner;

    DeleteSelectedRunnable(SaveConfirmClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dialog.cancel();
        owner.dialog.dismiss();
        boolean localOnly;
        try {
            // isMuted reads the dialog's checkbox; if it throws ClassCastException, the case is
            // logged as no cloud and the flag falls back to false.
            localOnly = owner.dialog.isMuted();
        } catch (ClassCastException e) {
            AppLog.log("RecListFragment", "No Cloud here");
            localOnly = false;
        }
        owner.owner.fragment.listener.addRecordings(owner.owner.fragment.selection.getSelected(), localOnly);
        // Only a one-item selection becomes the selected recording and triggers refreshDetails.
        if (owner.owner.fragment.selection.getSelected().size() == 1) {
            RecordingListFragment.setSelectedRecording(owner.owner.fragment.selection.getSelected().get(0));
            owner.owner.fragment.refreshDetails();
        }
    }
}
