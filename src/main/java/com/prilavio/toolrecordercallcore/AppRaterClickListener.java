/*
 * Handles a click on the rate button. It opens appUrl with a VIEW intent, writes
 * rate_counter_threshold when an editor was supplied, and closes the dialog.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

final class AppRaterClickListener implements View.OnClickListener {
    final String appUrl;
    final Context context;
    final SharedPreferences.Editor editor;
    final Dialog dialog;

    AppRaterClickListener(String str, Context context, SharedPreferences.Editor editor, Dialog dialog) {
        this.appUrl = str;
        this.context = context;
        this.editor = editor;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(this.appUrl));
        SettingsUtil.startActivityOrLog(this.context, intent, "AppRater");
        SharedPreferences.Editor editor = this.editor;
        if (editor != null) {
            editor.putInt("rate_counter_threshold", 100010);
            // commit writes the value synchronously, before the dialog is dismissed.
            this.editor.commit();
        }
        // The dialog is dismissed whether or not the activity could be started.
        this.dialog.dismiss();
    }
}
