package com.prilavio.toolrecordercallcore;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

/**
 * "Remind me later": the counter starts again from 0, so the dialog comes back after as many
 * recordings as before.
 */
final class RemindLaterListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final Dialog dialog;

    RemindLaterListener(SharedPreferences.Editor editor, Dialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        if (editor != null) {
            editor.putInt("rate_counter", 0);
            editor.commit();
        }
        dialog.dismiss();
    }
}
