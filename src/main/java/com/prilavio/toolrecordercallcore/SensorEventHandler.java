package com.prilavio.toolrecordercallcore;

/**
 * Shake to record: a shake during a call toggles the recording.
 */
class SensorEventHandler implements ShakeDetector.ShakeListener {
    final RecorderService.SensorHelper helper;

    SensorEventHandler(RecorderService.SensorHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onShake() {
        helper.service.sendToggleRecordingIntent();
    }
}
