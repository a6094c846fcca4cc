/*
 * Cancel button of the restore dialog. The click does nothing, so no sync starts, restoreListener
 * is not called, and the dialog closes.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;

class RestoreCancelListener implements DialogInterface.OnClickListener {
    final RestoreDialogs.RestoreDialog dialog;

    RestoreCancelListener(RestoreDialogs.RestoreDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing
    }
}
