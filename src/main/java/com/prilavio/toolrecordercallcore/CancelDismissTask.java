package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

/**
 * Runs the confirmed save (or cloud upload) of the fragment's selection off the main thread, then
 * refreshes the list.
 */
class CancelDismissTask implements Runnable
{
    final RecordingListFragment.CancelDialogListener owner;
    final DialogInterface dialog;

    CancelDismissTask(RecordingListFragment.CancelDialogListener owner, DialogInterface dialog)
    {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void run()
    {
        dialog.cancel();
        dialog.dismiss();

        RecordingListFragment fragment = owner.fragment;
        RecordingListFragment.RecordingListHost listener = fragment.listener;

        if ( listener != null )
            listener.addRecordings(fragment.selection.getSelected(), owner.cancelOnDismiss);

        if ( fragment.getActivity() != null )
            fragment.new RecordingsLoadTask(2).execute();
    }
}
