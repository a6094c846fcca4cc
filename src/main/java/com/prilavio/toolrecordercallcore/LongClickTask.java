package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * Runs a while after a long press on a row: toggles the row's selection and updates the action
 * mode.
 */
class LongClickTask implements Runnable
{
    final RecordingListFragment.RecordingAdapter.RecordingViewHolder holder;
    final View row;

    LongClickTask(RecordingListFragment.RecordingAdapter.RecordingViewHolder holder, View row)
    {
        this.holder = holder;
        this.row = row;
    }

    @Override
    public void run()
    {
        RecordingListFragment fragment = holder.adapter.fragment;

        if ( holder.recording == null || fragment.getActivity() == null )
            return;

        boolean selected = fragment.selection.toggleSelection(holder.recording);
        fragment.setItemSelected(row, selected);
        fragment.updateActionMode();
    }
}
