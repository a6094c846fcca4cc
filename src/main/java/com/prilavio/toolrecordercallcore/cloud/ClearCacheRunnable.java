/*
 * Runnable that clears the stored last sync time, then asks the fragment's device state to clear
 * the cloud cache. A CloudException from that call is logged, not thrown.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.util.Log;

import com.prilavio.toolrecordercallcore.AppConfig;

class ClearCacheRunnable implements Runnable
{
	final CloudSettingsFragment fragment;

	ClearCacheRunnable( CloudSettingsFragment cloudSettingsFragment )
	{
		fragment = cloudSettingsFragment;
	}

	@Override
	public void run()
	{
		// Resetting the time first means it is cleared even when clearing the cache fails.
		AppConfig.setLastSyncTime( fragment.getActivity(), null );
		try
		{
			fragment.deviceState.clearCache();
		}
		catch ( CloudException e )
		{
			Log.e( "CloudSettings", "Failed to clear the cloud cache", e );
		}
	}
}
