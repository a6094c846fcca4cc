/*
 * Click handler that opens the contact picker from its ContactSetPopActivity, passing null as the
 * second argument and changing no data itself.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class ContactSetPopEditListener implements View.OnClickListener {
    final ContactSetPopActivity activity;

    ContactSetPopEditListener(ContactSetPopActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        ContactLookup.pickContact(activity, null);
    }
}
