package com.prilavio.toolrecordercallcore;

import android.view.MenuItem;

/**
 * Delete item of ContactFragment's selection mode: the list is stored without the selected
 * contacts.
 */
class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    final ContactFragment fragment;

    MenuItemClickListener(ContactFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        fragment.setContacts(fragment.adapter.getUnselectedContacts());
        return true;
    }
}
