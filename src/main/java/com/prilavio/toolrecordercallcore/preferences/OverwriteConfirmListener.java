/*
 * Confirm button of the overwrite-backup dialog. Without storage permission it requests backup
 * permissions from the hosting activity, which must be an AppCompatActivity for the cast. With
 * permission it starts a sync with code 6, the same code RestoreDialogs uses when no backup
 * exists.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.prilavio.toolrecordercallcore.PermissionUtils;
import com.prilavio.toolrecordercallcore.cloud.SyncService;

class OverwriteConfirmListener implements DialogInterface.OnClickListener {
    final RestoreDialogs.OverwriteBackupDialog dialog;

    OverwriteConfirmListener(RestoreDialogs.OverwriteBackupDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
        if (!PermissionUtils.hasStoragePermissions(dialog.getActivity()))
            PermissionUtils.requestBackupPermissions((AppCompatActivity) dialog.getActivity());
        else {
            SyncService.startSync(dialog.getActivity(), 6);
        }
    }
}
