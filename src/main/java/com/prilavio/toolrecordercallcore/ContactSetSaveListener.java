/*
 * Click handler that stores a non-empty typed name as the selected recording's lookup key, then
 * opens the contact picker while leaving the activity open.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;
import android.widget.EditText;

class ContactSetSaveListener implements View.OnClickListener {
    final ContactSetPopActivity activity;
    final EditText text;

    ContactSetSaveListener(ContactSetPopActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    public void onClick(View view) {
        String name = text.getText().toString();
        if (!name.isEmpty()) {
            RecordingListFragment.getSelectedRecording().setLookupKey(name);
        }
        ContactLookup.pickContact(activity, null);
    }
}
