/*
 * Feeds the player pager two pages: position 0 gets a new ContactPhotoFragment and any other
 * position gets a CommentsFragment.
 */
package com.prilavio.toolrecordercallcore.player;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class PlayerPagerAdapter extends FragmentPagerAdapter {

    public PlayerPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new ContactPhotoFragment();
        } else {
            return new CommentsFragment();
        }
    }

    @Override
    public int getCount() {
        // Fixed at 2, so getItem is only asked for positions 0 and 1.
        return 2;
    }

}
