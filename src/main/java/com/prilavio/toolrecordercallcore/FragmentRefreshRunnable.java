/*
 * Wraps one call to a page fragment's refresh() so MainPagerAdapter.resumeAllFragments can post it
 * to the UI thread.
 */
package com.prilavio.toolrecordercallcore;

class FragmentRefreshRunnable implements Runnable {
    final MainActivity.MainPagerAdapter adapter;
    final RefreshableFragment fragment;

    FragmentRefreshRunnable(MainActivity.MainPagerAdapter adapter, RefreshableFragment fragment) {
        this.adapter = adapter;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.refresh();
    }
}
