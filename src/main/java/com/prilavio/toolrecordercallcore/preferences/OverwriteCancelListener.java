/*
 * Cancel button of the overwrite-backup dialog. It holds the dialog but does nothing on click, so
 * no backup starts and the dialog just closes.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;

class OverwriteCancelListener implements DialogInterface.OnClickListener {
    final RestoreDialogs.OverwriteBackupDialog dialog;

    OverwriteCancelListener(RestoreDialogs.OverwriteBackupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing
    }
}
