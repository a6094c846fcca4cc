package com.prilavio.toolrecordercallcore.cloud;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

/**
 * Runs the sync job that SyncService.scheduleSyncJob schedules: it starts SyncService with the
 * default action 1. The service does the work, so the job is finished at once.
 */
public class SyncJobService extends JobService
{
	@Override
	public boolean onStartJob( JobParameters params )
	{
		Log.d( "SyncJobService", "Start sync job" );
		SyncService.startSync( this, 1 );
		return false;
	}

	@Override
	public boolean onStopJob( JobParameters params )
	{
		return false;
	}
}
