/*
 * Dialog click listener that shows a progress dialog with an empty message, then starts a
 * SyncInBackgroundTask of the fragment. Each click builds and runs a new task.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.content.DialogInterface;

class LogoutClickListener implements DialogInterface.OnClickListener
{
	final CloudSettingsFragment fragment;

	LogoutClickListener( CloudSettingsFragment cloudSettingsFragment )
	{
		fragment = cloudSettingsFragment;
	}

	@Override
	public void onClick( DialogInterface dialogInterface, int i )
	{
		fragment.getCloudActivity().showProgress( "" );
		fragment.new SyncInBackgroundTask().execute( );
	}
}
