package com.prilavio.toolrecordercallcore;

/**
 * Posted to the UI thread once the selection is cleared: closes the action mode.
 */
class SelectionExitRunnable implements Runnable
{
    final RecordingListFragment fragment;

    SelectionExitRunnable(RecordingListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        fragment.updateActionMode();
    }
}
