package com.prilavio.toolrecordercallcore.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.SettingsUtil;

/**
 * Settings of one cloud service, chosen by the intent action (Dropbox or Google Drive; no action
 * keeps the stored service). Hosts CloudSettingsFragment: login and logout, sync now with a
 * progress dialog fed by SyncService, and clear cache. The extra "auto-login" starts the login at
 * once when the service is not connected yet.
 */
public class CloudSettingsActivity extends AppCompatActivity
{
	static final String ACTION_DROPBOX = "com.solsalia.audiorecorder.cloud.DROPBOX";
	static final String ACTION_GDRIVE = "com.solsalia.audiorecorder.cloud.GDRIVE";

	/**
	 * Asks whether to sync now.
	 */
	Dialog confirmDialog;
	/**
	 * Shown instead of starting a sync while one is running.
	 */
	Dialog alreadyRunningDialog;
	CloudServiceManager cloudManager;
	CloudProvider provider;
	ProgressDialog progressDialog;
	/**
	 * Registered with SyncService, which answers what 2 when a sync run ends.
	 */
	final Messenger messenger = new Messenger( new ServiceMessageHandler( this ) );
	private SyncServiceConnection connection;
	private boolean bound;
	private CloudSettingsFragment fragment;
	/**
	 * Set when the login screen was started; checked once this activity is back from it.
	 */
	private boolean loginPending;
	private boolean loginShown;

	/**
	 * Dismisses the progress dialog and unbinds when the sync service reports the end of a run.
	 */
	static class ServiceMessageHandler extends Handler
	{
		final CloudSettingsActivity activity;

		ServiceMessageHandler( CloudSettingsActivity activity )
		{
			this.activity = activity;
		}

		@Override
		public void handleMessage( Message msg )
		{
			if ( msg.what == 2 )
			{
				post( new DismissProgressRunnable( this ) );
				activity.unbindSyncService();
				if ( activity.fragment != null )
				{
					activity.fragment.updateLoginState();
				}
			}
			else
			{
				super.handleMessage( msg );
			}
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// The theme must be applied before super.onCreate to affect inflation.
		SettingsUtil.applyTheme( this );
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_cloud_settings );
		Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );
		SettingsUtil.applyToolbarStyle( this );
		if ( getSupportActionBar() != null )
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		}

		cloudManager = new CloudServiceManager( this );
		String action = getIntent().getAction();
		if ( ACTION_GDRIVE.equals( action ) )
		{
			cloudManager.setServiceType( 1 );
		}
		else if ( ACTION_DROPBOX.equals( action ) )
		{
			cloudManager.setServiceType( 0 );
		}
		provider = cloudManager.createProvider();
		if ( provider == null )
		{
			cloudManager.setServiceType( 0 );
			provider = cloudManager.createProvider();
		}
		provider.reconnect();
		setTitle( provider.getType() == 1 ? R.string.gdrive : R.string.dropbox );

		connection = new SyncServiceConnection( this );
		progressDialog = new ProgressDialog( this );

		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( R.string.cloud_sync_now_confirm );
		builder.setPositiveButton( R.string.yes, new SyncClickListener( this ) );
		builder.setNegativeButton( R.string.no, new CancelClickListenerA( this ) );
		confirmDialog = builder.create();

		builder = new AlertDialog.Builder( this );
		builder.setMessage( R.string.cloud_sync_already_running );
		builder.setPositiveButton( R.string.ok, new CancelClickListenerB( this ) );
		alreadyRunningDialog = builder.create();

		if ( savedInstanceState == null )
		{
			fragment = new CloudSettingsFragment();
			getSupportFragmentManager().beginTransaction()
					.replace( R.id.cloud_settings_container, fragment ).commit();
			if ( getIntent().getBooleanExtra( "auto-login", false ) && !provider.isConnected() )
			{
				login();
			}
		}
		else
		{
			fragment = (CloudSettingsFragment) getSupportFragmentManager()
					.findFragmentById( R.id.cloud_settings_container );
		}
	}

	/**
	 * Starts the provider's login screen; onResume checks the outcome on return.
	 */
	void login()
	{
		loginPending = true;
		loginShown = false;
		provider.connect();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if ( loginPending )
		{
			loginShown = true;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if ( loginPending && loginShown )
		{
			loginPending = false;
			if ( provider.isAvailable() )
			{
				if ( fragment != null )
				{
					fragment.updateLoginState();
				}
				runOnUiThread( new SettingsRefreshRunnable( this ) );
			}
		}
	}

	/**
	 * Starts a sync run and binds the service, whose connection shows the progress dialog.
	 */
	void startSyncService()
	{
		SyncService.startSync( this, 1 );
		bound = bindService( new Intent( this, SyncService.class ), connection, 0 );
	}

	void unbindSyncService()
	{
		if ( bound )
		{
			bound = false;
			unbindService( connection );
		}
	}

	void showProgress( String message )
	{
		progressDialog.setMessage( message );
		progressDialog.show();
	}

	void dismissProgress()
	{
		if ( progressDialog.isShowing() )
		{
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy()
	{
		unbindSyncService();
		dismissProgress();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() == android.R.id.home )
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}
}
