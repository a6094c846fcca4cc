package com.prilavio.toolrecordercallcore;

/**
 * Second step of DeferredPostRunnable: it runs on the service handler and calls
 * updateRecordingState with the outer runnable's flag.
 */
class PostRefreshRunnable implements Runnable {

    final DeferredPostRunnable outer;

    PostRefreshRunnable(DeferredPostRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.owner.updateRecordingState(outer.enabled);
    }
}
