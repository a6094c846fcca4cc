/*
 * Dialog click listener whose onClick does nothing; it holds the LanguageChangeDialog it was built
 * with but never reads it.
 */
package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

class DialogNoOpClickListener implements DialogInterface.OnClickListener {

    final LanguageSettingsActivity.LanguageChangeDialog dialog;

    DialogNoOpClickListener(LanguageSettingsActivity.LanguageChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do
    }
}
