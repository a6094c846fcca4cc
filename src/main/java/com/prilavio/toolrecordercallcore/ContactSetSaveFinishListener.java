/*
 * Click handler that stores the typed name on the currently selected recording, returns RESULT_OK
 * with a "result" extra of 15, and closes the activity.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

class ContactSetSaveFinishListener implements View.OnClickListener {
    final ContactSetPopActivity activity;
    final EditText text;

    ContactSetSaveFinishListener(ContactSetPopActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    public void onClick(View view) {
        // The lookup id is read before the name is set and is written back unchanged afterwards.
        Long id = RecordingListFragment.getSelectedRecording().getLookupId();

        Intent intent = new Intent();
        intent.putExtra("result", 15);

        String name = text.getText().toString();
        // An empty field keeps the recording's existing lookup key instead of blanking it.
        if (!name.isEmpty()) {
            RecordingListFragment.getSelectedRecording().setLookupKey(name);
        }

        if (id != null) {
            RecordingListFragment.getSelectedRecording().setLookupId(id);
        }

        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
