package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * No button of CommentsActivity's "save this recording?" dialog. With "remember my decision"
 * ticked, later exits leave without saving and without asking.
 */
class SaveCancelListener implements View.OnClickListener {
    final CommentsActivity activity;
    final MutableDialog dialog;

    SaveCancelListener(CommentsActivity activity, MutableDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.isMuted()) {
            activity.saveExitMode(2);
        }
        activity.navigateBack();
    }
}
