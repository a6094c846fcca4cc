package com.prilavio.toolrecordercallcore;

import android.widget.CompoundButton;

/**
 * "Remember my decision" box of CommentsActivity's save dialog. The decision itself is stored by
 * the button pressed; unticking goes back to asking (mode 0).
 */
class MuteCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final CommentsActivity activity;

    MuteCheckedListener(CommentsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (!checked) {
            activity.saveExitMode(0);
        }
    }
}
