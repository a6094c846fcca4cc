/*
 * Records which cloud backend is selected, creates the matching provider, and defers work until
 * syncing stops. The type is stored in default shared preferences under "cloud-service-type". It
 * is mirrored in a static cache shared by all instances, so the preference is read only while the
 * cache is still unset.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;

import com.prilavio.toolrecordercallcore.cloud.dropbox.DropboxService;
import com.prilavio.toolrecordercallcore.cloud.gdrive.GoogleDriveService;

public class CloudServiceManager
{
	private Context context;
	/**
	 * -1 means the type has not been loaded or chosen yet.
	 */
	private static int cachedServiceType = -1;
	
	public CloudServiceManager( Context context )
	{
		this.context = context;
	}

	public void setServiceType( int type )
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( "cloud-service-type", type );
		// commit writes synchronously, so the preference is stored before the cache changes.
		editor.commit();
		
		cachedServiceType = type;
	}
	
	public int getServiceType()
	{
		if ( cachedServiceType < 0 )
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
			if ( prefs.contains( "cloud-service-type" ) )
			{
				// A stored type is cached as is, including a stored -1.
				cachedServiceType = prefs.getInt( "cloud-service-type", -1 );
			}
			else if ( !prefs.getString( "dropbox_auth_key", "" ).equals( "" ) )
			{
				// No stored type but a non-empty Dropbox auth key selects Dropbox (0) and persists
				// it. Otherwise the cache stays at -1 and the next call reads the preferences
				// again.
				setServiceType( 0 );
			}
		}
		
		return cachedServiceType;
	}

	public CloudProvider createProvider()
	{
		CloudProvider provider = null;
		int serviceType = getServiceType();
		// 1 gives Google Drive and 0 gives Dropbox. Any other value, including -1, returns null,
		// so callers must handle null.
		switch( serviceType )
		{
		case 1:
			provider = new GoogleDriveService( context );
			break;
		case 0:
			provider = new DropboxService( context );
			break;
		}
		
		if ( provider != null )
		{
			return provider;
		}
		return null;
	}

	/**
	 * Runs the task on the main thread once no sync is running: at once when the sync service is
	 * idle, otherwise after polling every second until the running sync has stopped.
	 */
	public void runAfterStop( final Runnable task )
	{
		final Handler handler = new Handler( Looper.getMainLooper() );
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				if ( SyncService.isRunning() )
				{
					// Re-posts this same Runnable, so the check repeats every second until
					// SyncService reports it has stopped.
					handler.postDelayed( this, 1000 );
				}
				else
				{
					// The task runs on the main thread, because the handler is bound to the main
					// looper.
					task.run();
				}
			}
		} );
	}
}
