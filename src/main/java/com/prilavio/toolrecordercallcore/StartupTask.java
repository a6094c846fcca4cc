package com.prilavio.toolrecordercallcore;

/**
 * Background work started once from MainActivity.onCreate on its own thread. There is nothing to
 * do in this build.
 */
class StartupTask implements Runnable {
    final MainActivity activity;

    StartupTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
    }
}
