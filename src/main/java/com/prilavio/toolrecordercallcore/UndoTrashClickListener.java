package com.prilavio.toolrecordercallcore;

import android.content.Intent;
import android.view.View;

/**
 * Action of the trash snackbar: opens the list of recordings in the trash.
 */
class UndoTrashClickListener implements View.OnClickListener {

    final TrashMessageRunnable message;

    UndoTrashClickListener(TrashMessageRunnable message) {
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(message.activity, AppConfig.getEnvironment().getHistoryActivityClass());
        intent.setAction("trash");
        SettingsUtil.startActivityOrLog(message.activity, intent, "TrashMessage");
    }
}
