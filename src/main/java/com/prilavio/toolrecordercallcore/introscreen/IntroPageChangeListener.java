/*
 * Reacts to page changes in the intro pager. When a page is selected, it has the activity
 * recompute the swipe direction, the button and the status bar color, and any scroll state change
 * clears the activity's two leave flags.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.support.v4.view.ViewPager;

import com.prilavio.toolrecordercallcore.LayoutResolver;

final class IntroPageChangeListener implements ViewPager.OnPageChangeListener {
    final IntroductionActivity introActivity;

    IntroPageChangeListener(IntroductionActivity activity) {
        this.introActivity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        this.introActivity.updatePageDirection(position);
        this.introActivity.updateButton(position);
        this.introActivity.setStatusBarColor(com.prilavio.toolrecordercall.R.color.intro_status_bar); 
        if(this.introActivity.viewPager.getCurrentItem() == this.introActivity.introManager.indexOfPageType(LayoutResolver.LayoutKey.RESTORE_RECORDING_LIST_INTRO) && this.introActivity.introManager != null) {
            this.introActivity.introManager.getRestorePage();
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Clearing both flags means a later onPause finishes the intro again unless a new
        // permission request or settings visit sets them.
        this.introActivity.permissionRequested = false;
        this.introActivity.returnedFromSettings = false;
    }
}
