/*
 * Confirm button of the restore dialog. It requests backup permissions when storage access is
 * missing; otherwise it starts a sync with code 8 when replaceExisting is set and 7 when it is
 * not.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.prilavio.toolrecordercallcore.PermissionUtils;
import com.prilavio.toolrecordercallcore.cloud.SyncService;

class RestoreConfirmListener implements DialogInterface.OnClickListener {
    final RestoreDialogs.RestoreDialog dialog;

    RestoreConfirmListener(RestoreDialogs.RestoreDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
        if (!PermissionUtils.hasStoragePermissions(dialog.getActivity()))
            PermissionUtils.requestBackupPermissions((AppCompatActivity) dialog.getActivity());
        else {
            int flag = dialog.replaceExisting ? 8 : 7;
            SyncService.startSync(dialog.getActivity(), flag);
        }
        // The static listener, set from the hosting activity in RestoreDialog.onCreateDialog, is
        // called in both branches, including when only permissions were requested.
        RestoreDialogs.restoreListener.onRestoreRequested();
    }
}
