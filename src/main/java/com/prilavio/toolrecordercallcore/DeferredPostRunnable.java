/*
 * When run, posts a PostRefreshRunnable on the service handler, which later passes the enabled
 * flag captured here to updateRecordingState.
 */
package com.prilavio.toolrecordercallcore;

class DeferredPostRunnable implements Runnable {

    final RecorderService owner;
    final boolean enabled;

    DeferredPostRunnable(RecorderService owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        owner.handler.post(new PostRefreshRunnable(this));
    }
}
