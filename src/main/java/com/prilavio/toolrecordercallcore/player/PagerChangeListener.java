/*
 * Keeps the player activity's options menu, title and shared playerReady flag in step with the
 * view pager. Selecting page 0 clears the flag under the activity's lock. The next scroll sets the
 * flag again and hides the keyboard, so the keyboard is hidden once per scroll away from page 0
 * rather than on every scroll frame.
 */
package com.prilavio.toolrecordercallcore.player;

import android.support.v4.view.ViewPager;

class PagerChangeListener implements ViewPager.OnPageChangeListener {
    final AdvancedPlayerActivity activity;

    PagerChangeListener(AdvancedPlayerActivity activity) {
        this.activity = activity;
    }

    @Override // android.support.v4.view.ViewPager.OnPageChangeListener
    public void onPageScrollStateChanged(int state) {
    }

    @Override // android.support.v4.view.ViewPager.OnPageChangeListener
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // onPageScrolled fires many times during one drag; testing the flag under the lock lets
        // only the first call hide the keyboard.
        synchronized (this.activity.lock) {
            if (!this.activity.playerReady) {
                this.activity.playerReady = true;
                this.activity.hideKeyboard();
            }
        }
    }

    @Override // android.support.v4.view.ViewPager.OnPageChangeListener
    public void onPageSelected(int position) {
        // Invalidating the menu on every selection lets it be rebuilt for the page now shown.
        this.activity.invalidateOptionsMenu();
        if (position == 0) {
            this.activity.updateTitle();
            synchronized (this.activity.lock) {
                this.activity.playerReady = false;
            }
        }
    }
}
