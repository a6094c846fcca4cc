/*
 * Dialog click listener that starts a sync. If SyncService is already running, it shows the
 * activity's already-running dialog. Otherwise it hands an ActivityRestartRunnable to
 * runAfterStop, which starts the sync service once no sync is running.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.content.DialogInterface;

class SyncClickListener implements DialogInterface.OnClickListener
{
	final CloudSettingsActivity activity;

	SyncClickListener( CloudSettingsActivity cloudSettingsActivity )
	{
		activity = cloudSettingsActivity;
	}

	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		if ( SyncService.isRunning() )
		{
			activity.alreadyRunningDialog.show();
		}
		else
		{
			activity.cloudManager.runAfterStop( new ActivityRestartRunnable( this ) );
		}
	}
}
