/*
 * Click handler that only finishes its ContactSetPopActivity; unlike the save listeners, it sets
 * no result and changes no recording.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class ContactSetCloseListener implements View.OnClickListener {
    final ContactSetPopActivity activity;

    ContactSetCloseListener(ContactSetPopActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.finish();
    }
}
