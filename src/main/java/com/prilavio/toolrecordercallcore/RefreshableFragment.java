package com.prilavio.toolrecordercallcore;

import android.os.Bundle;

/**
 * Hooks a page of the main pager gets from MainActivity.MainPagerAdapter.
 */
public interface RefreshableFragment
{
    /**
     * Reloads the page's data (FragmentRefreshRunnable, on the UI thread).
     */
    void refresh();

    /**
     * Called after the contacts permission is granted (FragmentPauseRunnable, on the UI thread):
     * drops what was cached without it.
     */
    void pause();

    /**
     * The user started dragging the pager while this page is current.
     */
    void onDragStarted();

    /**
     * The pager scrolled while this page is at the scroll position.
     */
    void onScrolled();

    /**
     * This page became the selected one.
     */
    void onPageShown( Bundle bundle );

    /**
     * Another page became the selected one.
     */
    void onPageHidden();
}
