/*
 * Settings for new-call notifications. The status notification entry gets both click and change
 * handling and the caller image entry gets click handling; all of it passes through the base class
 * before branching on lastKey. Toggling the status notification enables or disables the caller
 * image entry, and clicking it sends a local broadcast.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.prilavio.toolrecordercallcore.SettingsUtil;

public class NewCallPreferenceFragment extends BasePreferenceFragment
{	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		super.onCreatePreferences(savedInstanceState, rootKey);

		preferenceManager.findPreference("newcall_status_notification").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("newcall_notification_caller_image").setOnPreferenceClickListener(this);
		preferenceManager.findPreference("newcall_status_notification").setOnPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onPreferenceChange(Preference p, Object newValue)
	{
		super.onPreferenceChange(p, newValue);

		if(lastKey.equals("newcall_status_notification"))
		{
			Preference picon = preferenceManager.findPreference("newcall_notification_caller_image");
			// Compares references with the cached Boolean.valueOf(true) instance. The caller image
			// entry is enabled only when newValue is that instance.
			boolean dr = newValue == Boolean.valueOf(true);
			picon.setEnabled(dr);
		}
		
		// Always returns true, so the new value is stored.
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference p)
	{
		super.onPreferenceClick(p);

		if(lastKey.equals("newcall_status_notification"))
		{
			// Sends a local broadcast with a custom action string on each click of the status
			// notification entry.
			pendingIntent = new Intent();
			pendingIntent.setAction("solsalia.callrecorder.custom.intent.NEWCALL.STATUS.NOTIFICATION");
			SettingsUtil.sendLocalBroadcast(getActivity().getBaseContext(), pendingIntent);
		}
		else if(lastKey.equals("newcall_notification_caller_image"))
		{
			// Reads the current value from prefs (default true) and writes it back through
			// SettingsUtil.
			boolean prefIcon = prefs.getBoolean("newcall_notification_caller_image", true);
			SettingsUtil.writeBooleanPref(getActivity(), "newcall_notification_caller_image", prefIcon);
		}

		return false;
	}
};
