/*
 * Maps the three bottom navigation items to pages 0, 1 and 2 of MainActivity's view pager.
 * Returning true marks the tapped item as selected; any other item id returns false and leaves
 * both the pager and the selection unchanged.
 */
package com.prilavio.toolrecordercallcore;

import android.support.design.widget.BottomNavigationView;
import android.view.MenuItem;

import com.prilavio.toolrecordercall.R;

class BottomNavListener
        implements BottomNavigationView.OnNavigationItemSelectedListener
{
    final MainActivity activity;

    BottomNavListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case R.id.bottom_menu_inbox:
                activity.viewPager.setCurrentItem(0);
                return true;
            case R.id.bottom_menu_saved:
                activity.viewPager.setCurrentItem(1);
                return true;
            case R.id.bottom_menu_more:
                activity.viewPager.setCurrentItem(2);
                return true;
        }
        return false;
    }
}
