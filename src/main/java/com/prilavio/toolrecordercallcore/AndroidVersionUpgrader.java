/*
 * Runs preset maintenance when the device's SDK level differs from the level DeviceInfo has
 * stored. checkVersion reads the stored level. A stored 0 counts as a first run and gets the full
 * reset, a lower stored level takes the upgrade path, and an equal or higher one changes nothing.
 * Either way, releaseStore then calls storeSdk. decideUpgradeAction picks how much to reset, and
 * applyUpgradeAction carries that out on the PresetManager.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.prilavio.toolrecordercallcore.device.DeviceInfo;
import com.prilavio.toolrecordercallcore.presets.PresetManager;

/**
 * Compares stored android SDK version against current Android OS version, if
 * needed performs updated actions
 */
public class AndroidVersionUpgrader {
	/**
	 * Set by checkVersion and read by releaseStore, so checkVersion must run first.
	 */
	private DeviceInfo store;

	private void initializeVersion(Context applicationContext, int currentVersion) {
		Log.d("AndroidVerHelper", String.format("Initial android version %d", currentVersion));
		applyUpgradeAction(applicationContext, 0, currentVersion);
	}

	private void upgradeVersion(Context applicationContext, int oldVersion, int newVersion) {
		Log.d("AndroidVerHelper", String.format("Android version upgrade %d to %d", oldVersion, newVersion));
		applyUpgradeAction(applicationContext, oldVersion, newVersion);
		// Upgrades from below API 28 also switch to the low-level player. If the selected preset
		// index is 6 or higher, they also revert the true-side preset and voice-call test to
		// defaults.
		if (oldVersion < Build.VERSION_CODES.P) {
			SettingsUtil.useLowLevelPlayer(applicationContext);
			PresetManager manager = SettingsUtil.getRecorder(applicationContext);
			int index = manager.getSelectedIndex();
			if (index >= 6) {
				manager.useDefaultPreset(true);
				SettingsUtil.resetVoiceCallTest(applicationContext, true);
			}
		}
	}

	private void applyUpgradeAction(Context applicationContext, int oldVersion, int newVersion) {
		PresetManager manager = SettingsUtil.getRecorder(applicationContext);
		int option = decideUpgradeAction(applicationContext, oldVersion, newVersion);
		// Action 1 resets both the true and false sides of each setting, 2 resets only the true
		// side, 3 reapplies the primary gain on the true side, and 0 does nothing.
		switch (option) {
		case 1:
			manager.useDefaultPreset(true);
			manager.useDefaultPreset(false);
			SettingsUtil.resetVoiceCallTest(applicationContext, true);
			SettingsUtil.resetVoiceCallTest(applicationContext, false);
			manager.saveLoudnessLevel(0, true);
			manager.saveLoudnessLevel(0, false);
			manager.applyFirstPreset(true);
			manager.applyFirstPreset(false);
			break;
		case 2:
			manager.useDefaultPreset(true);
			SettingsUtil.resetVoiceCallTest(applicationContext, true);
			manager.saveLoudnessLevel(0, true);
			manager.applyFirstPreset(true);
			break;
		case 3:
			manager.applyPresetSettings(manager.getPrimaryGain(), true);
			break;
		}
	}

	private int decideUpgradeAction(Context applicationContext, int oldVersion, int newVersion) {
		// Example: oldVersion 0 returns 1. Going from 26 to 28 with the automatic switch on and
		// presets_list 0 returns 2. Going from 26 to 27 with presets_list 6 returns 3. Any
		// unmatched case returns 0.
		int action = 1;
		if (oldVersion != 0) {
			if (newVersion != oldVersion && newVersion > oldVersion) {
				boolean updatePresets = SettingsUtil.readBooleanPref(applicationContext, "automatic_configuration_switch",
						false);
				// Presets are changed only when automatic configuration is enabled and the new
				// level is API 23 or higher. An unset presets_list reads as -1 and matches no
				// branch.
				if (updatePresets && newVersion >= Build.VERSION_CODES.M) {
					int selected = Integer.parseInt(SettingsUtil.readStringPref(applicationContext, "presets_list",
							String.format("%d", -1)));
					if (selected == 0) {
						return 2;
					}
					if ((selected == 6 || selected == 7)
							&& (newVersion == Build.VERSION_CODES.N_MR1 || newVersion == Build.VERSION_CODES.O
									|| newVersion == Build.VERSION_CODES.O_MR1)) {
						return 3;
					}
				}
			}
			action = 0;
		}
		return action;
	}

	private void releaseStore() {
		store.storeSdk();
	}

	/**
	 * Compares the current OS version with the stored one
	 *
	 * @param applicationContext
	 *            Application Context object
	 */
	public void checkVersion(Context applicationContext) {
		store = new DeviceInfo(applicationContext);
		int storedVersion = store.getStoredSdk();
		int currentVersion = DeviceInfo.getSdkVersion();
		if (storedVersion == 0) {
			initializeVersion(applicationContext, currentVersion);
		} else if (storedVersion < currentVersion) {
			upgradeVersion(applicationContext, storedVersion, currentVersion);
		}
		releaseStore();
	}
}
