/*
 * Runnable that starts the sync service through the activity held by the SyncClickListener it was
 * built with.
 */
package com.prilavio.toolrecordercallcore.cloud;

class ActivityRestartRunnable implements Runnable
{
	final SyncClickListener owner;

	ActivityRestartRunnable( SyncClickListener syncClickListener )
	{
		owner = syncClickListener;
	}

	@Override
	public void run()
	{
		owner.activity.startSyncService();
	}
}
