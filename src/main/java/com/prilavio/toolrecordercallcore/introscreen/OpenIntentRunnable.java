/*
 * Starts the activity class named by AppConfig.serviceClass from the intro activity held by the
 * Next button listener, handing the launch to SettingsUtil.startActivityOrLog.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.content.Intent;

import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;

final class OpenIntentRunnable implements Runnable {
	final NextButtonClickListener listener;

	OpenIntentRunnable(NextButtonClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		Intent intent = new Intent(this.listener.introActivity,
				AppConfig.serviceClass);
		SettingsUtil.startActivityOrLog(this.listener.introActivity, intent,
				"TAG");
	}
}
