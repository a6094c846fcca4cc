/*
 * Runs once the dialog is shown, when its buttons exist, and gives the negative button a
 * ResetClickListener. Setting the button's own click listener replaces the default handling, so
 * resetting does not close the dialog.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

class DialogShowListener implements DialogInterface.OnShowListener {
    final RecorderSettingsFragment fragment;
    final AlertDialog dialog;
    final View view;
    DialogShowListener(RecorderSettingsFragment fragment, AlertDialog dialog, View view){
        this.fragment = fragment;
        this.dialog = dialog;
        this.view = view;
    }
    @Override
    public void onShow(DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new ResetClickListener(this));
    }
}
