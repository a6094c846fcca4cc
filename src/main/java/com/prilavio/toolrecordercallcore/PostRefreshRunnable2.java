package com.prilavio.toolrecordercallcore;

/**
 * Posts a RefreshRunnable on the RecorderService handler, so sendIdleCallState runs later on that
 * handler's thread.
 */
class PostRefreshRunnable2 implements Runnable {

    final RecorderService owner;

    PostRefreshRunnable2(RecorderService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.handler.post(new RefreshRunnable(this));
    }
}
