/*
 * Singleton that builds a three-button dialog for manual recording: start/stop, edit comment, and
 * close. onRecordingStarted caches the context and its resources, hides any earlier dialog, and
 * shows a new one only when RecorderService reports the recorder is not busy. The recording flag
 * and the static recordButton keep the start/stop label current through setRecordingState.
 * resources is set only by onRecordingStarted, so that call has to come before show. Hiding the
 * dialog and the close button both send the local sync-finished broadcast.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.prilavio.toolrecordercall.R;

public class ManualRecordingDialog {
    /**
     * Package-visible so ManualRecordingCloseListener can dismiss it; every call to show replaces
     * it.
     */
    Dialog dialog;
    private Context context;
    private Resources resources = null;
    /**
     * Static, so setRecordingState relabels the most recently built button even after its dialog
     * is hidden.
     */
    public static Button recordButton;
    private ManualRecordingDialog () {
    }

    private static ManualRecordingDialog instance;
    /**
     * Chooses the stop or start label when show builds the button.
     */
    boolean recording = false;

    /**
     * Creates the single instance lazily, without synchronization.
     */
    public static ManualRecordingDialog getInstance() {
        if (instance == null) {
            instance = new ManualRecordingDialog();
        }
        return instance;
    }

    /**
     * Static, so it needs no dialog state; it only sends the start/stop local broadcast.
     */
    public static void sendStartStopRecordingIntent(Context context) {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction("solsalia.callrecorder.custom.intent.START.STOP.RECORDING");
        SettingsUtil.sendLocalBroadcast(context, intent);
    }

    public void show (Context context) {
        this.context = context;
        // The earlier dialog is dismissed before it is replaced, so repeated shows don't stack
        // dialogs.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // Its window went with the destroyed activity.
            }
        }
        dialog = new Dialog(context);
        dialog.setTitle(resources.getString(R.string.manual_recording));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        recordButton = new Button(context);

        String startStop;
        if (recording) {
            startStop = resources.getString(R.string.manual_recording_stop_record);
        } else {
            startStop = resources.getString(R.string.manual_recording_start_record);
        }
        recordButton.setText(startStop);
        recordButton.setOnClickListener(new ManualRecordingToggleListener(this, context));
        layout.addView(recordButton);

        Button editButton = new Button(context);
        editButton.setText(resources.getString(R.string.edit_comment));
        editButton.setOnClickListener(new ManualRecordingCommentListener(this, context));
        layout.addView(editButton);

        Button closeButton = new Button(context);
        closeButton.setText(resources.getString(R.string.close));
        closeButton.setOnClickListener(new ManualRecordingCloseListener(this));
        layout.addView(closeButton);

        dialog.setContentView(layout);
        // A runtime failure while showing is only logged, and the built dialog stays unshown.
        try {
            dialog.show();
        } catch (RuntimeException e) {
            AppLog.error("ManualRecording", "Can't show dialog");
        }
    }

    public void onRecordingStarted(Context context) {
        resources = context.getResources();

        this.context = context;
        // hide runs before the busy check, so an earlier dialog is hidden and the sync-finished
        // broadcast is sent even when no new dialog appears.
        hide();
        RecorderService service = RecorderService.getInstance();

        if (!service.isRecorderBusy()) {
            show(context);
        }
    }

    /**
     * Hides rather than dismisses; the window is dismissed at the next show. The broadcast goes
     * out whenever a dialog exists, even one that is not showing.
     */
    public void hide() {
        if (dialog != null) {
            sendSyncFinishedBroadcast();

            if (dialog.isShowing()) {
                dialog.hide();
            }
        }
    }

    public void setRecordingState(boolean recording) {
        this.recording = recording;
        // Before any context has been cached, only the flag changes, and show picks up the
        // matching label later.
        if (context != null) {
            Resources res = context.getResources();
            String startStop;
            if (recording) {
                startStop = res.getString(R.string.manual_recording_stop_record);
            } else {
                startStop = res.getString(R.string.manual_recording_start_record);
            }
            if (recordButton != null) {
                recordButton.setText(startStop);
            }
        }
    }

    /**
     * Does nothing until show or onRecordingStarted has cached a context.
     */
    final void sendSyncFinishedBroadcast() {
        if (context != null) {
            LocalBroadcastManager localBroadcastManager =
                    LocalBroadcastManager.getInstance(context);

            android.content.Intent intent = new android.content.Intent();
            intent.setAction("com.solsalia.broadcast.sync.finished");

            localBroadcastManager.sendBroadcast(intent);
        }
    }
}
