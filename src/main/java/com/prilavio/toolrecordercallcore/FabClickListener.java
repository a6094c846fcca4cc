package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * Add button of ContactActivity: opens the contacts picker of the list.
 */
class FabClickListener implements View.OnClickListener {
    final ContactActivity activity;

    FabClickListener(ContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.fragment.launchContactPicker();
    }
}
