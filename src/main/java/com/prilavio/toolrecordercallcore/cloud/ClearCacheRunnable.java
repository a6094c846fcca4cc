package com.prilavio.toolrecordercallcore.cloud;

import com.prilavio.toolrecordercallcore.AppConfig;

/**
 * Clears the last sync time before clearing the device state cache.
 */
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
		AppConfig.setLastSyncTime( fragment.getActivity(), null );
		fragment.deviceState.clearCache();
	}
}
