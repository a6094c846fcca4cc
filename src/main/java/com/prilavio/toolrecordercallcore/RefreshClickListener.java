/*
 * Redraws every row of the recording list by telling the fragment's adapter that its whole data
 * set has changed.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class RefreshClickListener
        implements View.OnClickListener
{
    final RecordingListFragment.RecordingAdapter holder;

    RefreshClickListener(RecordingListFragment.RecordingAdapter holder)
    {
        this.holder = holder;
    }

    @Override
    public void onClick(View view)
    {
        holder.fragment.adapter.notifyDataSetChanged();
    }
}
