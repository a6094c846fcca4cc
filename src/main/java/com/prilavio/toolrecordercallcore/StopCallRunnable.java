/*
 * Stops an active call recording on the service: it stops the recorder, turns the speakerphone off
 * if auto-speaker is on, updates the saved recording's metadata, refreshes the notification and
 * widget, and calls finishCall. It then resets the notification when no recorder is set and the
 * service isn't busy, and unregisters the shake sensor when that feature is on.
 */
package com.prilavio.toolrecordercallcore;

import android.util.Log;

import java.io.IOException;

class StopCallRunnable implements Runnable {

    final RecorderService service;

    StopCallRunnable(RecorderService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.audioRecorder != null) {
            try {
                try {
                    // An IllegalStateException from stop is logged and ignored, so the cleanup
                    // below still runs for a recorder that had already stopped.
                    service.audioRecorder.stop();
                } catch (IllegalStateException ex) {
                    AppLog.log("RecordingService", "Recording already stopped");
                }
                if (service.recorderSettings.isAutoSpeaker()) {
                    // Turn off speakerphone again
                    service.audioManager.setSpeakerphoneOn(false);
                }
                // Notify about the saved recording
                try {
                    // A recordingId of 0 skips the lookup; any exception here is swallowed, so the
                    // notification refresh and finishCall still run.
                    if (service.recordingId != 0) {
                        RecordingEntry recording = service.recordingDatabase.getRecording(service.recordingId);
                        service.updateRecordingMeta(recording);
                    }
                } catch (Exception ex) {
                    // Ignored. Should not crash.
                }
                try {
                    Log.v("RecordingService", "lastCallerNumber = " + service.phoneNumber);
                    // The notification leaves recording state only when the sync status is not
                    // EMPTY; a failure here or in refreshWidget is swallowed.
                    if (AppConfig.syncStatus != RecordingNotification.NotificationState.EMPTY) {
                        service.recording = false;
                        RecordingNotification.getInstance(service.baseContext).refreshNotification();
                    }
                    service.recordingDatabase.refreshWidget();
                } catch (Exception ex2) {
                    // ignored
                }
                service.finishCall();
            } catch (IOException ex) {
                // An IOException from the block above also ends in finishCall, so both paths
                // finish the call.
                service.finishCall();
            }
        }
        // For case where notification goes into EMPTY mode
        if (service.audioRecorder == null
                && !(service.isRecorderBusy())) {
            if (AppConfig.syncStatus != RecordingNotification.NotificationState.EMPTY) {
                service.recording = false;
                RecordingNotification.getInstance(service.baseContext).refreshNotification();
            }
        }
        // The sensor is unregistered on every path, with or without a recorder, whenever shake is
        // enabled.
        if (service.callPolicy.isShakeEnabled()) {
            // Unregister the sensor
            service.sensorHelper.unregisterSensor();
        }
        AppLog.log("RecordingService", "stopCall Done");
    }
}
