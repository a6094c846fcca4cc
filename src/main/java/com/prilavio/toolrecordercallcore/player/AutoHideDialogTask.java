/*
 * A TimerTask that, when its delay ends, removes the given loudness dialog through its fragment
 * manager, and does nothing if the fragment is no longer attached.
 */
package com.prilavio.toolrecordercallcore.player;

import android.support.v4.app.FragmentManager;

import java.util.TimerTask;

class AutoHideDialogTask extends TimerTask {

    final LoudnessDialogFragment owner;

    AutoHideDialogTask(LoudnessDialogFragment dialog) {
        this.owner = dialog;
    }

    @Override
    public void run() {
        FragmentManager manager = owner.getFragmentManager();
        if (manager != null) manager.beginTransaction().remove(owner).commit();
    }

}
