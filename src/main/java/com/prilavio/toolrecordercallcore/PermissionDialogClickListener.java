/*
 * Runs the permission request that matches a rationale dialog's type when its button is pressed.
 * The initial type asks for the recording set, the cloud and play-backup types ask for the two
 * storage permissions, and the call-recording type asks for storage plus accounts. Any other type
 * does nothing.
 */
package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    final PermissionUtils.RationaleDialogFragment fragment;

    PermissionDialogClickListener(PermissionUtils.RationaleDialogFragment f) {
        this.fragment = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (fragment.type) {
            case PermissionUtils.RATIONALE_TYPE_INITIAL:
                PermissionUtils.requestRecordingPermissions(fragment.getActivity());
                break;
            case PermissionUtils.RATIONALE_TYPE_CLOUD:
            case PermissionUtils.RATIONALE_TYPE_PLAY_BACKUP:
                PermissionUtils.requestCloudStoragePermissions(fragment.getActivity());
                break;
            case PermissionUtils.RATIONALE_TYPE_CALL_RECORDING:
                PermissionUtils.requestCallStoragePermissions(fragment.getActivity());
                break;
        }
    }
}
