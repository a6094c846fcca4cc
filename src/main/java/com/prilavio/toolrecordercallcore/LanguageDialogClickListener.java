package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

/**
 * Confirm-button listener for the language change dialog that applies the list position captured
 * at construction to the dialog's activity.
 */
class LanguageDialogClickListener implements DialogInterface.OnClickListener {

    final LanguageSettingsActivity.LanguageChangeDialog dialog;
    final int position;

    LanguageDialogClickListener(LanguageSettingsActivity.LanguageChangeDialog dialog, int position) {
        this.dialog = dialog;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The explicit this.dialog is needed because the DialogInterface parameter has the same
        // name and would shadow the field.
        this.dialog.applyLanguage(this.dialog.getActivity(), position);
    }
}
