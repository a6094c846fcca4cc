/*
 * Reads build properties and the app's recording preferences, and assembles them into a multi-line
 * diagnostic report. buildReport gathers the current settings and the parameters storeCallSettings
 * saved after the last call, then clears the static report text and appends one line per item
 * through log and logIf. The class also keeps the SDK level in preferences through storeSdk,
 * resetStoredSdk and getStoredSdk. Its getters feed the device matcher classes and
 * BuiltInRecorder's manufacturer check.
 */
package com.prilavio.toolrecordercallcore.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.builtin.BuiltInRecorder;
import com.prilavio.toolrecordercallcore.cloud.CloudUtils;

import java.util.Locale;

public class DeviceInfo {

	public final int flags = 0;
	private Context context = null;
	/**
	 * Static, so the text is shared by every instance; buildReport clears it before appending.
	 */
	private static String report = "";

	public DeviceInfo(Context context) {
		this.context = context;
	}

	public static int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Builds versionName, then a tier letter, then versionCode, then an optional suffix. With pro
	 * features the tier is "P" and there is no suffix. Otherwise the tier is "F" and the suffix is
	 * "P" when syncRecorderState returns true. Example: name "x", code 45, no pro features and
	 * sync true give "xF45P". Returns an empty string if the package is not found.
	 */
	private String getVersionString() {
		final boolean isPro = AppConfig.hasProFeatures;
		final String p;
		final String f;

		if (isPro) {
			p = "";
			f = "P";
		} else  {
			p = AppConfig.syncRecorderState(this.context) ? "P" : "";
			f = "F";
		}

		try {
			PackageInfo pInfo =
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = String.format("%s%s%s%s", pInfo.versionName, f, DeviceInfo.formatNumber(pInfo.versionCode), p);
			return version;
		}
		catch (PackageManager.NameNotFoundException nnfe) {
			return "";
		}
	}

	/**
	 * Opens its own readable database handle just for the count and closes it before returning.
	 */
	private int countRecords() {
		RecordingsManager db = new RecordingsManager(context);
		db.reopenReadable();

		int count = db.getSavedCount();
		db.closeDatabase();

		return count;
	}

	private void clearLog() {
		DeviceInfo.report = "";
	}

	public String getArchitecture() {
		return System.getProperty("os.arch");
	}

	public String getBrand() {
		return android.os.Build.BRAND;
	}

	public String getDevice() {
		return android.os.Build.DEVICE;
	}

	public String getHardware() {
		return android.os.Build.HARDWARE;
	}

	/**
	 * All values are read first, then the report is rebuilt from scratch, so the order of the log
	 * calls fixes the order of the lines. Settings stored as strings go through Integer.parseInt,
	 * which throws NumberFormatException on non-numeric text.
	 */
	public String buildReport() {
		int defaultCallInDelay = SettingsUtil.getDelayDefault(this.context, 0);
		int defaultCallOutDelay = SettingsUtil.getDelayDefault(this.context, 1);
		// Supplies the method, source and format of the device preset, printed after "DEF:".
		int defaultRecorder = SettingsUtil.getRecorder(this.context).buildDevicePreset().getMethod();
		int defaultInRecorder = SettingsUtil.getRecorder(this.context).buildDevicePreset().getSource();
		int defaultOutRecorder = SettingsUtil.getRecorder(this.context).buildDevicePreset().getFormat();

		boolean callDone = SettingsUtil.readBooleanPref(this.context, "last-call-done", false);
		boolean lastConfigurationSwitch = SettingsUtil.readBooleanPref(this.context, "last-configuration-switch", false);
		// The stored preset number is shown only if the last call ran with automatic
		// configuration; otherwise it is -1.
		int lastPresetNumber = lastConfigurationSwitch ? SettingsUtil.readIntPref(this.context, "last-preset-number", -1) : -1;
		int lastAudioMethod = SettingsUtil.readIntPref(this.context, "last-audio-method", SettingsUtil.getDefaultAudioMethod());
		int lastAudioSource = SettingsUtil.readIntPref(this.context, "last-audio-source", SettingsUtil.getDefaultAudioSource());
		int lastAudioFormat = SettingsUtil.readIntPref(this.context, "last-audio-format", SettingsUtil.getDefaultFileTypeCode());
		int lastCallInDelay = SettingsUtil.readIntPref(this.context, "last-recording-delay_call_in", defaultCallInDelay);
		int lastCallOutDelay = SettingsUtil.readIntPref(this.context, "last-recording-delay_call_out", defaultCallOutDelay);
		int lastLoudnessLevel = SettingsUtil.readIntPref(this.context, "last-loudness-level", 0);
		// Defaults to 2 until a call has been stored; storeCallSettings writes 0.
		int lastAdvRecordingWorked = SettingsUtil.readIntPref(this.context, "last-adv-recording-worked", 2);
		boolean isAdvRecWorks = SettingsUtil.readBooleanPref(this.context, "is-adv-rec-works", false);
		boolean lastWifiCallingAvailable = SettingsUtil.readBooleanPref(this.context, "last-wifi-calling-available", false);
		boolean lastBluetoothDetected = SettingsUtil.readBooleanPref(this.context, "last-bluetooth-detected", false);
		boolean lastBluetoothSwitch = SettingsUtil.readBooleanPref(this.context, "last-bluetooth-switch", true);

		int recordingMode = SettingsUtil.readIntPref(this.context, "recording_mode", 1);
		String recordingModeName = "";
		int presetNumber;
		int audioMethod;
		int audioSource;
		int fileType = Integer.parseInt(SettingsUtil.readStringPref(this.context, "file_type", SettingsUtil.getDefaultFileType()));
		int loudnessLevel;
		int callInDelay;
		int callOutDelay;
		String additionalInfo = "";
		boolean bluetoothSwitch = SettingsUtil.readBooleanPref(this.context, "bluetooth_switch", false);
		String version = this.getVersionString();
		String cloudName = CloudUtils.getCloudName(this.context);

		TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = telephonyManager.getNetworkOperatorName();
		boolean isVC = SettingsUtil.isVoiceCallEnabled(this.context);

		String wifiCallingAvailableDate = SettingsUtil.readStringPref(this.context, "wifi-calling-available-date", "");
		String bluetoothDetectedDate = SettingsUtil.readStringPref(this.context, "bluetooth-detected-date", "");

		// Any mode outside 0 to 2 leaves the mode name empty.
		switch (recordingMode) {
			case 0:
				recordingModeName = "Manual";
				break;
			case 1:
				recordingModeName = "Automatic";
				break;
			case 2:
				recordingModeName = "Built-in";
				break;
			default:
				recordingModeName = "";
				break;
		}

		boolean automaticConfigurationSwitch = SettingsUtil.readBooleanPref(this.context, "automatic_configuration_switch", false);

		// Automatic configuration reads the preset keys and the selected preset index. Manual
		// configuration reads the plain keys, reports preset -1 and adds the "DIS:" pair of view
		// settings.
		if (automaticConfigurationSwitch) {
			presetNumber = SettingsUtil.getRecorder(this.context).getSelectedIndex();
			audioMethod = Integer.parseInt(SettingsUtil.readStringPref(this.context, "audio_method_presets", String.valueOf(1)));
			audioSource = Integer.parseInt(SettingsUtil.readStringPref(this.context, "audio_source_presets", SettingsUtil.getDefaultAudioSourceString()));
			loudnessLevel = SettingsUtil.readIntPref(this.context, "loudness_level_presets", SettingsUtil.getDefaultLoudness());
			callInDelay = SettingsUtil.readIntPref(this.context, "delay_call_in_presets", defaultCallInDelay);
			callOutDelay = SettingsUtil.readIntPref(this.context, "delay_call_out_presets", defaultCallOutDelay);
		}
		else {
			audioMethod = Integer.parseInt(SettingsUtil.readStringPref(this.context, "audio_method", SettingsUtil.getDefaultAudioMethodString()));
			audioSource = Integer.parseInt(SettingsUtil.readStringPref(this.context, "audio_source", SettingsUtil.getDefaultAudioSourceString()));
			loudnessLevel = SettingsUtil.readIntPref(this.context, "loudness_level", SettingsUtil.getDefaultLoudness());
			callInDelay = SettingsUtil.readIntPref(this.context, "delay_call_in", defaultCallInDelay);
			callOutDelay = SettingsUtil.readIntPref(this.context, "delay_call_out", defaultCallOutDelay);
			int methodView = Integer.parseInt(SettingsUtil.readStringPref(this.context, "audio_method_view", SettingsUtil.getDefaultAudioMethodString()));
			int sourceView = Integer.parseInt(SettingsUtil.readStringPref(this.context, "audio_source_view", SettingsUtil.getDefaultAudioSourceString()));
			// The two digits are joined with no separator, so method 1 and source 4 give "DIS:
			// 14".
			additionalInfo = String.format(
					"DIS: %d%d",
					methodView,
					sourceView
			);
			presetNumber = -1;
		}

		// Must come before the first log call, because logIf appends to whatever text is already
		// there.
		this.clearLog();

		this.log(String.format("Version: %s", version));
		this.log(String.format("Android version: %s", DeviceInfo.getSdkVersion()));
		this.log(String.format("Manufacturer: %s", this.getManufacturer()));
		this.log(String.format("Model: %s", this.getModel()));
		this.log(String.format("Hardware: %s", this.getHardware()));
		this.log(String.format("Architecture: %s", this.getArchitecture()));
		this.log(String.format("Time: %s", SettingsUtil.getTimestampName()));

		this.log(String.format("Device: %s", this.getDevice()));
		this.log(String.format("Brand: %s", this.getBrand()));
		this.log(String.format("Product: %s", this.getProduct()));
		this.log(String.format("OS Version: %s", this.getOsVersion()));
		this.log(String.format("Version incremental: %s", this.getIncremental()));
		this.log(String.format("Carrier: %s", carrier));

		this.log(String.format("Saved: %s", formatNumber(countRecords())));

		this.logIf(String.format("Cloud: %s", cloudName), !cloudName.isEmpty());

		// This block appears only after storeCallSettings has run at least once, since that is
		// what sets last-call-done.
		if (callDone) {
			// The fields are joined with no separator, so preset -1, method 1, source 4 and format
			// 2 read "-1142".
			this.log(String.format("\nCall params: %s%s%s%s VC: %s%s%s",
					formatNumber(lastPresetNumber),
					formatNumber(lastAudioMethod),
					formatNumber(lastAudioSource),
					formatNumber(lastAudioFormat),
					formatNumber(isVC ? 1 : 0),
					formatNumber(lastAdvRecordingWorked),
					formatNumber(isAdvRecWorks ? 1 : 0)
			));
			// Delays are divided by 1000 and shown with one decimal in the US locale, so 1500
			// becomes "1.5".
			this.log(String.format("Delay in: %s out: %s",
									String.format(Locale.US, "%.1f", lastCallInDelay / 1000.0f),
									String.format(Locale.US, "%.1f", lastCallOutDelay / 1000.0f)
			));
			this.log(String.format("Loudness: %s", formatNumber(lastLoudnessLevel)));
			this.logIf(String.format("wifi calling: %s", String.valueOf(lastWifiCallingAvailable)), lastWifiCallingAvailable);
			this.logIf(String.format("bt: %s %s", String.valueOf(lastBluetoothSwitch), String.valueOf(lastBluetoothDetected)), lastBluetoothDetected);
		}

		this.log(String.format("\nCurrent params: %s%s%s%s DEF: %s%s%s %s",
				formatNumber(presetNumber),
				formatNumber(audioMethod),
				formatNumber(audioSource),
				formatNumber(fileType),
				formatNumber(defaultRecorder),
				formatNumber(defaultInRecorder),
				formatNumber(defaultOutRecorder),
				additionalInfo
		));

		this.log(String.format("Recording mode: %s", recordingModeName));

		// Creates the shared BuiltInRecorder if none exists yet. Only a true result adds a line; a
		// missing folder adds nothing.
		boolean builtInFolderExists = BuiltInRecorder.getInstance(this.context).directoryExists();

		if (builtInFolderExists) {
			this.log(String.format("Built-in folder exist: %b", builtInFolderExists));
		}

		this.log(String.format("Delay default in: %s out: %s",
				String.format(Locale.US, "%.1f", defaultCallInDelay / 1000.0f),
				String.format(Locale.US, "%.1f", defaultCallOutDelay / 1000.0f)
		));
		this.log(String.format("Delay in: %s out: %s",
				String.format(Locale.US, "%.1f", callInDelay / 1000.0f),
				String.format(Locale.US, "%.1f", callOutDelay / 1000.0f)
		));
		this.log(String.format("Loudness: %s", formatNumber(loudnessLevel)));
		this.logIf(String.format("wifi calling time: %s", wifiCallingAvailableDate), !wifiCallingAvailableDate.isEmpty());
		this.logIf(String.format("bt time: %s %s", bluetoothSwitch, bluetoothDetectedDate), !bluetoothDetectedDate.isEmpty());

		return DeviceInfo.report;
	}

	public String getManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	public String getModel() {
		return android.os.Build.MODEL;
	}

	public String getOsVersion() {
		return System.getProperty("os.version");
	}

	/**
	 * A value of 0 means no SDK level is stored, and resetStoredSdk writes that same value.
	 */
	public int getStoredSdk() {
		return SettingsUtil.readIntPref(context, "device-version-sdk", 0);
	}

	public String getProduct() {
		return android.os.Build.PRODUCT;
	}

	public String getIncremental() {
		return android.os.Build.VERSION.INCREMENTAL;
	}

	public void resetStoredSdk() {
		SettingsUtil.writeIntPref(context, "device-version-sdk", 0);
	}

	public void storeSdk() {
		SettingsUtil.writeIntPref(context, "device-version-sdk", getSdkVersion());
	}

	/**
	 * A shorter summary than buildReport, with no reads from preferences or the database.
	 */
	@Override
	public String toString() {
		return String.format("Device: %s\nModel: %s\nOS Version: %s\nSDK level: %d\nProduct: %s\n", getDevice(), getModel(), getOsVersion(), getSdkVersion(), getProduct());
	}

	private void log(String line) {
		this.logIf(line, true);
	}

	/**
	 * The first line is stored as it is, and later lines are joined with a newline, so a line
	 * starting with "\n" leaves a blank line before it.
	 */
	private void logIf(String line, boolean isNeeded) {
		if (isNeeded) {
			if (DeviceInfo.report.isEmpty()) {
				DeviceInfo.report = String.format("%s", line);
			} else {
				DeviceInfo.report = String.format("%s\n%s", DeviceInfo.report, line);
			}
		}
	}

	/**
	 * Uses the US locale so the digits stay ASCII whatever the device locale is.
	 */
	private static String formatNumber(int num) {
		return String.format(Locale.US, "%d", num);
	}

	/**
	 * Saves the parameters of a finished call for buildReport. It also records the current
	 * automatic-configuration switch, which decides whether the preset number is shown, and resets
	 * the advanced-recording result to 0. commit writes synchronously.
	 */
	public static void storeCallSettings(Context context,
										 int lastAudioMethod,
										 int lastAudioSource,
										 int lastAudioFormat,
										 int lastPresetNumber,
										 int lastLoudnessLevel,
										 int lastCallInDelay,
										 int lastCallOutDelay) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();

		edit.putBoolean("last-call-done", true);
		edit.putInt("last-audio-method", lastAudioMethod);
		edit.putInt("last-audio-source", lastAudioSource);
		edit.putInt("last-audio-format", lastAudioFormat);
		edit.putBoolean("last-configuration-switch", SettingsUtil.readBooleanPref(context, "automatic_configuration_switch", false));
		edit.putInt("last-preset-number", lastPresetNumber);
		edit.putInt("last-loudness-level", lastLoudnessLevel);
		edit.putInt("last-recording-delay_call_in", lastCallInDelay);
		edit.putInt("last-recording-delay_call_out", lastCallOutDelay);
		edit.putInt("last-adv-recording-worked", 0);
		edit.commit();
	}

}
