/*
 * Links the activity to the sync service's Messenger. On connect, it registers the activity's
 * messenger for replies and then shows the syncing progress dialog. On disconnect, it dismisses
 * the dialog.
 */
package com.prilavio.toolrecordercallcore.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.prilavio.toolrecordercall.R;

class SyncServiceConnection implements ServiceConnection
{
	final CloudSettingsActivity activity;

	SyncServiceConnection( CloudSettingsActivity cloudSettingsActivity )
	{
		activity = cloudSettingsActivity;
	}

	@Override
	public void onServiceConnected( ComponentName name, IBinder service )
	{
		Messenger servClient = new Messenger( service );
		Message registerMsg = Message.obtain( null, 1 );
		// replyTo is the messenger the service can use to send messages back to the activity.
		registerMsg.replyTo = activity.messenger;

		try
		{
			servClient.send( registerMsg );
			// The progress dialog appears only after the registration message has been sent.
			activity.progressDialog.setMessage( activity.getResources().
					getString( R.string.drop_box_syncing ) );
			activity.progressDialog.show();
		}
		catch ( RemoteException e )
		{
			// If the send fails, the dialog is dismissed, since no replies will arrive.
			activity.progressDialog.dismiss();
		}
	}
	
	@Override
	public void onServiceDisconnected( ComponentName name )
	{
		// Losing the connection dismisses the progress dialog.
		activity.progressDialog.dismiss();
	}
}
