package com.prilavio.toolrecordercallcore;

import android.content.DialogInterface;

import com.prilavio.toolrecordercallcore.cloud.CloudUtils;

/**
 * OK button of the cloud auth dialog: opens the Dropbox login.
 */
class DropboxLoginDialogListener implements DialogInterface.OnClickListener {
    final MainActivity.CloudAuthDialogFragment owner;

    DropboxLoginDialogListener(MainActivity.CloudAuthDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CloudUtils.openCloudSettingsFor(owner.getActivity(), "cloud.dropbox.login");
    }
}
