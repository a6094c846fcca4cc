/*
 * OK-button handler for MutableDialog that runs the caller's okListener when one is set, then
 * always dismisses the dialog.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class MutableDialogOkListener implements View.OnClickListener {
    final MutableDialog dialog;

    MutableDialogOkListener(MutableDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View view) {
        if (dialog.okListener != null) {
            dialog.okListener.onClick(view);
        }
        dialog.dismiss();
    }
}
