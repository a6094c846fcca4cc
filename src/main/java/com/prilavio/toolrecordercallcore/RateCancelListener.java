package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Back or outside touch on the rate dialog counts as "remind me later".
 */
final class RateCancelListener implements DialogInterface.OnCancelListener {
    final SharedPreferences.Editor editor;

    RateCancelListener(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public void onCancel(DialogInterface dialog) {
        if (editor != null) {
            editor.putInt("rate_counter", 0);
            editor.commit();
        }
    }
}
