/*
 * Runs after deletion is confirmed: closes the dialog, deletes the selected recordings through the
 * fragment's listener and reloads the list. For recording type 3 the items are deleted
 * permanently. Otherwise deleteFiles is passed on, and a successful delete can end selection mode
 * and refresh the layout.
 */
package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

class DialogDismissTask
        implements Runnable
{
    final RecordingListFragment.DeleteConfirmListener owner;
    final DialogInterface dialog;

    DialogDismissTask(RecordingListFragment.DeleteConfirmListener owner, DialogInterface dialog)
    {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void run()
    {
        boolean selectionIsActive = false;

        dialog.cancel();
        dialog.dismiss();

        if(owner.fragment.recordingType == 3)
        {
            owner.fragment.listener.deleteRecordingsPermanently(owner.fragment.selection.getSelectedItems(), owner.deleteFiles, true);
        } else if (owner.fragment.listener.deleteRecordings(owner.fragment.selection.getSelectedItems(),
                owner.deleteFiles, true))
        {
            // When files are kept, selection mode stays on if anything is still selected; when
            // files are deleted, selectionIsActive stays false and selection mode ends.
            if (!owner.deleteFiles) {
                selectionIsActive = owner.fragment.selection.hasSelection();
            }

            if (!selectionIsActive) {
                owner.fragment.exitSelectionMode();
            }

            // The snackbar's action leads to the trash list.
            if (owner.fragment.getActivity() != null) {
                owner.fragment.refreshLayout();
            }
        }


        // The reload runs after either delete path, provided the fragment is still attached to an
        // activity.
        if(owner.fragment.getActivity() != null) {
            owner.fragment.new RecordingsLoadTask(2).execute();
        }
    }
}
