package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * OK in the cloud delete dialog. With "local only" checked, recordings with a cloud copy only lose
 * their local copy; otherwise they are deleted everywhere. The work runs on a new thread.
 */
class DeleteLocalConfirmListener implements View.OnClickListener, Runnable
{
    final RecordingActionModeCallback owner;
    final MutableDialog dialog;

    DeleteLocalConfirmListener(RecordingActionModeCallback owner, MutableDialog dialog)
    {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view)
    {
        new Thread(this).start();
    }

    @Override
    public void run()
    {
        dialog.cancel();
        dialog.dismiss();

        RecordingListFragment fragment = owner.fragment;
        boolean deleteEverywhere = !dialog.isMuted();

        if ( fragment.listener == null )
            return;

        if ( fragment.recordingType == 3 )
            fragment.listener.deleteRecordingsPermanently(fragment.selection.getSelected(), deleteEverywhere, true);
        else
            fragment.listener.deleteRecordings(fragment.selection.getSelected(), deleteEverywhere, true);

        fragment.exitSelectionMode();

        if ( fragment.getActivity() != null )
            fragment.new RecordingsLoadTask(2).execute();
    }
}
