package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

/**
 * "Later" button of the cloud auth dialog; the dialog just closes.
 */
class NoOpDialogListener implements DialogInterface.OnClickListener {
    final MainActivity.CloudAuthDialogFragment owner;

    NoOpDialogListener(MainActivity.CloudAuthDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
