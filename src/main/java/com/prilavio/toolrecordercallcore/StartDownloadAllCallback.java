package com.prilavio.toolrecordercallcore;

/**
 * Asks the sync service to download the selected recordings (run once mobile data use is
 * allowed).
 */
class StartDownloadAllCallback implements Runnable
{
    final RecordingActionModeCallback owner;

    StartDownloadAllCallback(RecordingActionModeCallback owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        RecordingListFragment fragment = owner.fragment;

        if ( fragment.listener != null )
            fragment.listener.removeRecordings(fragment.selection.getSelected());

        fragment.exitSelectionMode();
    }
}
