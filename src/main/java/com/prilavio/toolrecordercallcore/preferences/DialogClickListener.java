/*
 * Button listener for a player dialog, bound to a PlayerPreferenceFragment and a dialog type. The
 * click only reads the type's ordinal and changes no state, so pressing the button just lets the
 * dialog close.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
    final PlayerPreferenceFragment fragment;
    final BasePreferenceFragment.DialogType dialogType;

    DialogClickListener(PlayerPreferenceFragment fragment, BasePreferenceFragment.DialogType dialogType) {
        this.fragment = fragment;
        this.dialogType = dialogType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No dialog type needs an action on this button
        dialogType.ordinal();
    }
}
