/*
 * Runnable that, when run, shows the given activity's errorDialog.
 */
package com.prilavio.toolrecordercallcore;

class ShowDialogRunnable implements Runnable
{
    final RecordingDetailsActivity activity;

    ShowDialogRunnable(RecordingDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.errorDialog.show();
    }
}
