/*
 * Receives the RemoteKeyService binding for MainActivity, stores the proxy on the activity and
 * asks it for a key code right away. A code of 0 sets a boolean preference whose key is built from
 * AppConfig.keyBytesOne, then refreshes the activity's warning and messages; IPC failures are only
 * logged.
 */
package com.prilavio.toolrecordercall;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.remote.RemoteKeyService;

class MainServiceConnection implements ServiceConnection
{
	final MainActivity mainActivity;
	
	MainServiceConnection(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder)
    {
        // recorderBinder is set before the IPC call, so the activity holds the proxy even if
        // getKeyCode throws.
        mainActivity.recorderBinder = RemoteKeyService.RemoteKeyServiceStub.asInterface(iBinder);
        try
        {
            int keyCode = mainActivity.recorderBinder.getKeyCode();
            if (keyCode == 0)
            {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
                editor.putBoolean(new String(AppConfig.keyBytesOne), true);
                // commit writes synchronously, so the value is stored before the activity is
                // refreshed.
                editor.commit();
                mainActivity.showCallRecordingWarning();
                mainActivity.reloadMessages();
            }
        }
        catch (RemoteException e)
        {
            Log.e("MainActivity", "failed IPC", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
        // Clears the proxy when the remote process goes away; the binding itself stays registered
        // until MainActivity unbinds in onPause.
        mainActivity.recorderBinder = null;
    }
}
