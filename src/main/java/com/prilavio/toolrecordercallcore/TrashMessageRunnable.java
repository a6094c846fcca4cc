/*
 * Shows a long snackbar on the anchor view after a delete. Its trash action goes to
 * UndoTrashClickListener, which receives this runnable and so its count, view and activity.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.prilavio.toolrecordercall.R;

final class TrashMessageRunnable implements Runnable {

    final int trashCount;
    final View anchorView;
    final Activity activity;

    TrashMessageRunnable(int trashCount, View anchorView, Activity activity) {
        this.trashCount = trashCount;
        this.anchorView = anchorView;
        this.activity = activity;
    }

    @Override
    public void run() {
        Snackbar snackbar;
        // A count below 1, such as 0, shows the trash_delete_message text, while 1 or more shows
        // the deleted text; both get the same action.
        if (trashCount < 1) {
            snackbar = Snackbar.make(anchorView,
                    activity.getString(R.string.trash_delete_message),
                    Snackbar.LENGTH_LONG);
        } else {
            snackbar = Snackbar.make(anchorView,
                    activity.getString(R.string.deleted),
                    Snackbar.LENGTH_LONG);
        }
        snackbar
                .setAction(R.string.trash, new UndoTrashClickListener(this))
                .setActionTextColor(activity.getResources().getColor(R.color.snackActionColor));
        snackbar.show();
    }
}
