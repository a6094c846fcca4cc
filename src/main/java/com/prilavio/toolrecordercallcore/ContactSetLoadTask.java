/*
 * Background task that loads the contact set stored under "contacts_list_contact_set" into the
 * static ContactSetFragment.contactSource.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.os.AsyncTask;

public class ContactSetLoadTask extends AsyncTask<Void, Void, Void> {

    private Context context = null;

    public ContactSetLoadTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // With no context or no contacts permission, the load is skipped and contactSource keeps
        // whatever value it already had.
        if (context == null || !PermissionUtils.hasContactsPermission(context)) {
            return null;
        }

        RecordingsManager database = new RecordingsManager(context);
        ContactSetFragment.contactSource = AutosaveChooser.loadContactSet(context, "contacts_list_contact_set", database);
        return null;
    }

    /**
     * Adds nothing to the base class, so no completion step follows the load.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}
