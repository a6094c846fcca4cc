package com.prilavio.toolrecordercallcore;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

/**
 * Expanding the search item shows the keyboard on the search field; collapsing it closes the
 * search.
 */
class SearchMenuListener implements MenuItemCompat.OnActionExpandListener
{
    final RecordingListFragment fragment;

    SearchMenuListener(RecordingListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item)
    {
        View view = fragment.searchEdit != null ? fragment.searchEdit : fragment.getView();

        if ( view != null )
            view.post(new ShowKeyboardRunnable(this));

        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item)
    {
        fragment.onPageHidden();
        return true;
    }
}
