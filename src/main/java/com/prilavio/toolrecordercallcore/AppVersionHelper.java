/*
 * Compares the installed version code with the one stored under "app-version" and runs one-time
 * steps when it rises. checkVersion strips the 10000 offset that marks a pro build from both
 * numbers. It picks onFreshInstall when nothing was stored and onUpgrade otherwise, then saves the
 * new stripped number.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.prilavio.toolrecordercallcore.device.DeviceInfo;
import com.prilavio.toolrecordercallcore.presets.PresetManager;

import lombok.SneakyThrows;

public class AppVersionHelper {
	private static final String TAG = "AppVersionHelper";
	private void onFreshInstall(final Context c, final int versionCode, final boolean isPro) {
		Log.d(TAG, String.format("Create app version %d", versionCode));
		// On a first install on API 28 or later, SettingsUtil.useLowLevelPlayer is applied.
		if (DeviceInfo.getSdkVersion() >= 28) {
			SettingsUtil.useLowLevelPlayer(c);
		}
	}

	/**
	 * SneakyThrows lets NameNotFoundException from getPackageInfo escape without a throws clause.
	 */
	@SneakyThrows
	private int getVersionCode(final Context c) {
		return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
	}

	private void onUpgrade(final Context c, final int oldVersion, final int newVersion, final boolean isPro) {
		Log.d(TAG, String.format("App version upgrade %d to %d", oldVersion, newVersion));
		// Only a stored version below 161 on API 28 or later, with a selected preset index of 6 or
		// more, triggers the reset. For example, 150 to 165 with index 7 is reset, while 161 to
		// 165 is not.
		if (oldVersion < 161 && DeviceInfo.getSdkVersion() >= 28) {
			PresetManager recorder = SettingsUtil.getRecorder(c);
			if (recorder.getSelectedIndex() >= 6) {
				recorder.useDefaultPreset(true);
				SettingsUtil.resetVoiceCallTest(c, true);
			}
		}
	}


	private void saveVersion(final SharedPreferences prefs, final int newVersion) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("app-version", newVersion);
		// commit writes synchronously, so the stored version is in place when checkVersion
		// returns.
		editor.commit();
	}

	public void checkVersion(final Context c) throws PackageManager.NameNotFoundException {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		final int oldVersion = prefs.getInt("app-version", 0);
		boolean isPro = false;
		int newVersion = getVersionCode(c);
		// Example: version code 10165 becomes 165 with isPro true, while 165 stays 165 with isPro
		// false.
		if (newVersion > 10000) {
			newVersion -= 10000;
			isPro = true;
		}
		int v = oldVersion;
		if (v > 10000) {
			v -= 10000;
		}
		// Equal or lower versions skip both hooks and leave the stored value untouched.
		if (v < newVersion) {
			if (oldVersion == 0) {
				onFreshInstall(c, newVersion, isPro);
			} else {
				onUpgrade(c, v, newVersion, isPro);
			}
			saveVersion(prefs, newVersion);
		}
	}
}
