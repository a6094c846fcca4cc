package com.prilavio.toolrecordercallcore;

class PostRefreshRunnable2 implements Runnable {

    final CallRecordingService owner;

    PostRefreshRunnable2(CallRecordingService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Posts to the service handler so sendIdleCallState runs on that handler's thread.
        owner.handler.post(new RefreshRunnable(this));
    }
}
