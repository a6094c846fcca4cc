/*
 * Runnable that only calls startSyncService on the activity it was built with.
 */
package com.prilavio.toolrecordercallcore.cloud;

class SettingsRefreshRunnable implements Runnable
{
	final CloudSettingsActivity activity;

	SettingsRefreshRunnable( CloudSettingsActivity cloudSettingsActivity )
	{
		activity = cloudSettingsActivity;
	}

	@Override
	public void run()
	{
		activity.startSyncService();
	}
}
