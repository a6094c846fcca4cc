package com.prilavio.toolrecordercallcore;

import android.content.Intent;

import com.prilavio.toolrecordercallcore.introscreen.IntroductionActivity;

/**
 * Opens the intro: mode 0 is the full intro, 1 the partial one.
 */
class IntroLaunchRunnable implements Runnable {
    final MainActivity activity;
    final int mode;

    IntroLaunchRunnable(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, IntroductionActivity.class);
        intent.putExtra("intro_set_type", mode);
        SettingsUtil.startActivityOrLog(activity, intent, "MainActivity");
    }
}
