package com.prilavio.toolrecordercallcore.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.RecordingsManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * The cloud settings page: "dropbox_login" logs in or, after a confirmation, out (for either
 * service); "dropbox_sync" asks to sync now; "cloud_clear_cache" resets the last sync time and the
 * provider's cache, so the next sync is a full one.
 */
public class CloudSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener
{
	PreferenceManager prefManager;
	/**
	 * The stored cloud service's provider; the activity stores the service before adding this
	 * fragment.
	 */
	CloudProvider deviceState;

	/**
	 * Logs out in the background: the provider forgets its login, the recordings' cloud state is
	 * cleaned up and the last sync time reset. Then the login preference is reset on the UI thread.
	 */
	class SyncInBackgroundTask extends AsyncTask< Void, Void, Void >
	{
		final CloudSettingsFragment fragment = CloudSettingsFragment.this;
		final Context context = getActivity().getApplicationContext();

		@Override
		protected Void doInBackground( Void... params )
		{
			fragment.deviceState.logout();
			RecordingsManager database = new RecordingsManager( context );
			database.reopenWritable();
			database.cleanupCloudRecords();
			database.closeDatabase();
			AppConfig.setLastSyncTime( context, null );
			return null;
		}

		@Override
		protected void onPostExecute( Void result )
		{
			if ( fragment.getActivity() != null )
			{
				fragment.getActivity().runOnUiThread( new DropboxLoginRunnable( this ) );
			}
		}
	}

	@Override
	public void onCreatePreferences( Bundle savedInstanceState, String rootKey )
	{
		prefManager = getPreferenceManager();
		addPreferencesFromResource( R.xml.cloud_settings );
		deviceState = new CloudServiceManager( getActivity() ).createProvider();

		prefManager.findPreference( "dropbox_login" ).setOnPreferenceClickListener( this );
		prefManager.findPreference( "dropbox_sync" ).setOnPreferenceClickListener( this );
		prefManager.findPreference( "cloud_clear_cache" ).setOnPreferenceClickListener( this );
		updateLoginState();
	}

	CloudSettingsActivity getCloudActivity()
	{
		return (CloudSettingsActivity) getActivity();
	}

	/**
	 * "Log in to <service>" while logged out; otherwise the service and the last sync time.
	 */
	CharSequence getLoginSummary()
	{
		String name = getResources().getString( deviceState.getType() == 1 ? R.string.gdrive : R.string.dropbox );
		if ( !deviceState.isConnected() )
		{
			return getResources().getString( R.string.cloud_login_summary, name );
		}
		Date lastSync = AppConfig.getLastSyncTime( getActivity() );
		String lastSyncText = ( lastSync == null ) ? getResources().getString( R.string.cloud_never_synced )
				: DateFormat.getDateTimeInstance().format( lastSync );
		return getResources().getString( R.string.cloud_logged_in_summary, name, lastSyncText );
	}

	/**
	 * Sets the login title and summary and enables sync now only while connected.
	 */
	void updateLoginState()
	{
		if ( prefManager == null || getActivity() == null )
		{
			return;
		}
		boolean connected = deviceState.isConnected();
		Preference login = prefManager.findPreference( "dropbox_login" );
		login.setTitle( getResources().getString( connected ? R.string.logout : R.string.login ) );
		login.setSummary( getLoginSummary() );
		prefManager.findPreference( "dropbox_sync" ).setEnabled( connected );
	}

	@Override
	public boolean onPreferenceClick( Preference preference )
	{
		switch ( preference.getKey() )
		{
		case "dropbox_login":
			if ( deviceState.isConnected() )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
				builder.setMessage( R.string.cloud_logout_confirm );
				builder.setPositiveButton( R.string.yes, new LogoutClickListener( this ) );
				builder.setNegativeButton( R.string.no, new CancelClickListenerC( this ) );
				builder.create().show();
			}
			else
			{
				getCloudActivity().login();
			}
			return true;
		case "dropbox_sync":
			getActivity().runOnUiThread( new ShowDialogRunnable( getCloudActivity() ) );
			return true;
		case "cloud_clear_cache":
			new Thread( new ClearCacheRunnable( this ) ).start();
			return true;
		}
		return false;
	}
}
