package com.prilavio.toolrecordercallcore;

import android.view.View;

/**
 * Yes button of CommentsActivity's "save this recording?" dialog. With "remember my decision"
 * ticked, later exits save without asking.
 */
class SaveOkListener implements View.OnClickListener {
    final CommentsActivity activity;
    final MutableDialog dialog;

    SaveOkListener(CommentsActivity activity, MutableDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.isMuted()) {
            activity.saveExitMode(1);
        }
        activity.saveComment();
        activity.navigateBack();
    }
}
