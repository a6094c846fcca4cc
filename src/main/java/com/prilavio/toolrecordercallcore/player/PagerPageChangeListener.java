/*
 * Keeps the simple player in step with its pager. Every page selection rebuilds the options menu,
 * and returning to page 0 refreshes the title and re-arms the keyboard hiding. Scrolling hides the
 * soft keyboard at most once until that happens.
 */
package com.prilavio.toolrecordercallcore.player;

import android.support.v4.view.ViewPager;

class PagerPageChangeListener implements ViewPager.OnPageChangeListener {

    final SimplePlayerActivity activity;

    PagerPageChangeListener(SimplePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float arg1, int arg2) {

        // The flag under lock makes hideSoftKeyboard run once per scroll away; it is
        // cleared only when page 0 is selected again.
        synchronized (activity.lock) {
            if (!activity.active) {
                activity.active = true;
                SimplePlayerActivity.hideSoftKeyboard(activity);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {

        activity.invalidateOptionsMenu();

        if (position == 0) {
            activity.updateTitle();
            synchronized (activity.lock) {
                // This is cleared under the same lock that onPageScrolled holds while testing and
                // setting it.
                activity.active = false;
            }
        }

    }

}
