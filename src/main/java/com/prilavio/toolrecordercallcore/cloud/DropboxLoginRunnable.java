/*
 * Runnable that puts the fragment's Dropbox preferences into their logged-out state: the login
 * title, the login summary and a disabled sync preference. Then it hides the activity's progress
 * dialog. It reaches the fragment through the SyncInBackgroundTask it was built with.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.support.v7.preference.Preference;

import com.prilavio.toolrecordercall.R;

class DropboxLoginRunnable implements Runnable
{
	final CloudSettingsFragment.SyncInBackgroundTask task;

	DropboxLoginRunnable( CloudSettingsFragment.SyncInBackgroundTask syncInBackgroundTask )
	{
		task = syncInBackgroundTask;
	}

	@Override
	public void run()
	{
		Preference pref = task.fragment.prefManager.findPreference( "dropbox_login" );
		pref.setTitle( task.fragment.getResources().getString( R.string.login ) );
		pref.setSummary( task.fragment.getLoginSummary() );
		task.fragment.prefManager.findPreference( "dropbox_sync" ).setEnabled( false );

		task.fragment.getCloudActivity().dismissProgress();
	}
}
