package com.prilavio.toolrecordercallcore;

import com.prilavio.toolrecordercallcore.builtin.BuiltInRecorder;

import java.util.ArrayList;

/**
 * A delayed service action. Action 8 imports what the phone's built-in recorder saved during the
 * call that just ended, then applies autosave and cloud rules to the imported recordings.
 */
class ScheduledActionTask implements Runnable {
    final RecorderService service;
    final int action;
    final String phoneNumber;
    final boolean shouldRecord;
    final int delay;

    ScheduledActionTask(RecorderService service, int action, String phoneNumber, boolean shouldRecord, int delay) {
        this.service = service;
        this.action = action;
        this.phoneNumber = phoneNumber;
        this.shouldRecord = shouldRecord;
        this.delay = delay;
    }

    @Override
    public void run() {
        if (action == 8) {
            ArrayList<Integer> ids = BuiltInRecorder.getInstance(service).importRecordings(service,
                    service.recordingDatabase, phoneNumber, service.callDirection,
                    service.recordStartTime, service.callEndTime);
            service.processPendingRecordings(ids);
        }
    }
}
