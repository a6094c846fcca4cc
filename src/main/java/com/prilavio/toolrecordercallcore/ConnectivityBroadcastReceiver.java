/*
 * Starts SyncService with action 1 when exactly one of Wi-Fi and mobile data is connected, on
 * platform versions below Android N.
 */
package com.prilavio.toolrecordercallcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.prilavio.toolrecordercallcore.cloud.SyncService;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// From API level 24 (Android N) on, the receiver returns at once and starts nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return;

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo dataInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// A network type the device lacks yields null info and counts as disconnected.
		boolean wifiConnected = wifiInfo != null ? wifiInfo.isConnected() : false;
		boolean dataConnected = dataInfo != null ? dataInfo.isConnected() : false;

		// The condition is an exclusive or: when both networks are connected, or neither is,
		// nothing is started.
		if ((wifiConnected && !dataConnected) || (dataConnected && !wifiConnected))
		{
			Intent syncIntent = new Intent(context, SyncService.class);
			syncIntent.putExtra("action", 1);
			SettingsUtil.startServiceCompat(context, syncIntent);
		}
	}
}
