/*
 * Cancel-button handler for MutableDialog that runs the caller's cancelListener when one is set,
 * then always dismisses the dialog.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class MutableDialogCancelListener implements View.OnClickListener {
    final MutableDialog dialog;

    MutableDialogCancelListener(MutableDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View view) {
        if (dialog.cancelListener != null) {
            dialog.cancelListener.onClick(view);
        }
        dialog.dismiss();
    }
}
