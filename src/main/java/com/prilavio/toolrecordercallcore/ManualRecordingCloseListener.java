/*
 * Close-button handler for ManualRecordingDialog that sends the sync-finished local broadcast
 * first and then dismisses the shared dialog.
 */
package com.prilavio.toolrecordercallcore;

import android.view.View;

class ManualRecordingCloseListener implements View.OnClickListener {
    final ManualRecordingDialog manager;

    ManualRecordingCloseListener(ManualRecordingDialog manager) {
        this.manager = manager;
    }

    public void onClick(View view) {
        manager.sendSyncFinishedBroadcast();
        manager.dialog.dismiss();
    }
}
