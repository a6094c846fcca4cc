package com.prilavio.toolrecordercallcore;

/**
 * Runs on the service's scheduler when the start delay is over, and hands the call start to the
 * service's handler thread, where toasts and overlay windows can be shown.
 */
class StartRecordingTask implements Runnable {
    final RecorderService service;
    final String phoneNumber;
    final boolean forced;

    StartRecordingTask(RecorderService service, String phoneNumber, boolean forced) {
        this.service = service;
        this.phoneNumber = phoneNumber;
        this.forced = forced;
    }

    @Override
    public void run() {
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.onCallStarted(phoneNumber, forced);
            }
        });
    }
}
