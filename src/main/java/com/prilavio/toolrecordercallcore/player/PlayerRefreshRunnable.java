package com.prilavio.toolrecordercallcore.player;

/**
 * Wraps runProgressLoop as a Runnable so it can be posted or scheduled.
 */
class PlayerRefreshRunnable implements Runnable {

    final SimplePlayerActivity activity;

    PlayerRefreshRunnable(SimplePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runProgressLoop();
    }

}
