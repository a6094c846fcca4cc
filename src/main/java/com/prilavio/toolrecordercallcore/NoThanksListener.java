package com.prilavio.toolrecordercallcore;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

/**
 * "No thanks": the threshold is raised past the counter's cap (100000), as the rate button does,
 * so the dialog is not shown again.
 */
final class NoThanksListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final Dialog dialog;

    NoThanksListener(SharedPreferences.Editor editor, Dialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        if (editor != null) {
            editor.putInt("rate_counter_threshold", 100010);
            editor.commit();
        }
        dialog.dismiss();
    }
}
