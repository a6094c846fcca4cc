package com.prilavio.toolrecordercallcore;

/**
 * Posted via runOnUiThread, so the pause hook always runs on the UI thread.
 */
class FragmentPauseRunnable implements Runnable {
    final MainActivity.MainPagerAdapter adapter;
    final RefreshableFragment fragment;

    FragmentPauseRunnable(MainActivity.MainPagerAdapter adapter, RefreshableFragment fragment) {
        this.adapter = adapter;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.pause();
    }
}
