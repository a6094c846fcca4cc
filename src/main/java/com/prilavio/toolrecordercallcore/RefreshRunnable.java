package com.prilavio.toolrecordercallcore;

/**
 * Posted by PostRefreshRunnable2 on the service handler, it tells the service to send the idle
 * call state.
 */
class RefreshRunnable implements Runnable {

    final PostRefreshRunnable2 owner;

    RefreshRunnable(PostRefreshRunnable2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.sendIdleCallState();
    }
}
