package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog button listener that opens the stored value with AppConfig.openUrl and keeps the result
 * in AppConfig.lastDialogResult; with a null value the click does nothing and the last result
 * stays unchanged.
 */
final class SaveSettingClickListener implements DialogInterface.OnClickListener {

    final String value;
    final Context context;

    SaveSettingClickListener(String value, Context context) {
        this.value = value;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (value != null) {
            AppConfig.lastDialogResult = AppConfig.openUrl(context, value);
        }
    }
}
