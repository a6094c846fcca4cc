/*
 * Runs a task only after checking the network. checkMobileDataAndRun keeps the task in
 * pendingAction, then either runs it at once or shows a warning dialog. The dialog's yes, no and
 * mute actions go to listener objects that receive this warner. The dialog is built on first use
 * and reused after that.
 */
package com.prilavio.toolrecordercallcore;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.preference.PreferenceManager;

import com.prilavio.toolrecordercall.R;

public class MobileDataWarner {

	SharedPreferences prefs;
	Context context;
	Runnable pendingAction;
	
	private ConnectivityManager connectivityManager;
	private Resources resources = null;
	private MutableDialog dialog;

	public MobileDataWarner(Context context) {
		this.context = context;
		resources = context.getResources();
		connectivityManager = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	private Dialog createWarningDialog() {
		if (dialog == null) {
			dialog = new MutableDialog(context);
			dialog.setMuteText(resources.getString(R.string.dont_show_again));
			dialog.setMessage(resources.getString(R.string.you_seem_connected_mobile_continue));
			dialog.setTitle(resources.getString(R.string.warnning));
			dialog.setOkButton(resources.getString(R.string.yes), new ButtonRunnableListener(this));
			dialog.setCancelButton(resources.getString(R.string.no), new EmptyClickListener(this));
			dialog.setMuteListener(new MobileNetWarnListener(this));
		}
		return dialog;
	}

	public boolean isWifiConnected() {
		NetworkInfo dataInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A network type with no NetworkInfo counts as not connected.
		return dataInfo != null ? dataInfo.isConnected() : false;
	}

	public boolean isMobileConnected() {
		NetworkInfo dataInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return dataInfo != null ? dataInfo.isConnected() : false;
	}
	
	public void checkMobileDataAndRun(Runnable runMethod) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The warning is on unless the preference is false. Example: warning on and mobile
		// connected shows the dialog; warning off with mobile or Wi-Fi connected runs the task at
		// once; with no connection the dialog is shown.
		boolean warnSetting = prefs.getBoolean("cloud_mobile_net_warn", true);
		pendingAction = runMethod; 
		if (warnSetting && isMobileConnected()) {
			createWarningDialog().show();
		} else if (isMobileConnected() || isWifiConnected()){
			runMethod.run();
		} else {
			createWarningDialog().show();
		}
	}
}
