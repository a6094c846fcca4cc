package com.prilavio.toolrecordercallcore;

import android.support.v7.widget.RecyclerView;

/**
 * Hides the search keyboard when the user starts scrolling the list.
 */
class ScrollStateListener extends RecyclerView.OnScrollListener
{
    final RecordingListFragment fragment;

    ScrollStateListener(RecordingListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
        super.onScrollStateChanged(recyclerView, newState);

        if ( newState == RecyclerView.SCROLL_STATE_DRAGGING && fragment.getActivity() != null )
            fragment.hideKeyboard();
    }
}
