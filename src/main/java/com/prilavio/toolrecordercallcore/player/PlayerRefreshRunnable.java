package com.prilavio.toolrecordercallcore.player;

/**
 * Wraps refreshProgress as a Runnable so it can be posted or scheduled.
 */
class PlayerRefreshRunnable implements Runnable {

    final SimplePlayerActivity activity;

    PlayerRefreshRunnable(SimplePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshProgress();
    }

}
