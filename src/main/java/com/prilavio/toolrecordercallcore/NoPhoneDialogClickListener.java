/*
 * Click listener for the no-phone-number dialog that keeps a reference to that dialog; its click
 * callback does nothing.
 */
package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

class NoPhoneDialogClickListener implements DialogInterface.OnClickListener
{
    final ContactFragment.NoContactPhoneDialog dialog;

    NoPhoneDialogClickListener(ContactFragment.NoContactPhoneDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
