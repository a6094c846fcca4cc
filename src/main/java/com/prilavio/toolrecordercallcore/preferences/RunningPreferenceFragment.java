/*
 * Builds the running preference screen and starts system or service actions from its entries.
 * Entries that don't apply to the device are removed in onCreatePreferences: battery optimisation
 * below API 23, and autostart unless the device supports it on API 23 or higher. Toggling
 * "run_in_the_background" sends an intent to the app's service, and toggling battery optimisation
 * opens the matching system settings. onResume then writes the real exemption state from
 * PowerManager back to the preference and its switch, so the toggle follows what the user did in
 * system settings.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.device.DeviceConditions;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

public class RunningPreferenceFragment extends BasePreferenceFragment {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // Change listeners are routed to this fragment's onPreferenceChange, which branches on the
        // inherited lastKey.
        final Preference runInBackgroundPref = preferenceManager.findPreference("run_in_the_background");
        runInBackgroundPref.setOnPreferenceChangeListener(this);

        // PowerManager.isIgnoringBatteryOptimizations and the related settings actions exist only
        // from API 23, so below that the entry is removed and never gets a listener.
        if (SettingsUtil.isSdkBelow(23)) {
            final Preference ignoringBatterOptmPref = preferenceManager.findPreference("ignoring_battery_optimizations");
            getPreferenceScreen().removePreference(ignoringBatterOptmPref);
        } else {
            final Preference ignoringBatterOptmPref = preferenceManager.findPreference("ignoring_battery_optimizations");
            ignoringBatterOptmPref.setOnPreferenceChangeListener(this);
        }

        final DeviceInfo deviceInfo = new DeviceInfo(context);
        final DeviceConditions deviceConditions = new DeviceConditions(deviceInfo);
        // Shown only when both the device conditions and the API 23 floor hold; in every other
        // case the entry is removed from the screen.
        if(deviceConditions.supportsAutostartSettings() && DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M) {
            final Preference autoStartPref = preferenceManager.findPreference("autostart_settings");
            autoStartPref.setOnPreferenceClickListener(this);
        } else {
            final Preference autoStartPref = preferenceManager.findPreference("autostart_settings");
            getPreferenceScreen().removePreference(autoStartPref);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // The branches below test the inherited lastKey after the superclass call, not
        // pref.getKey().
        super.onPreferenceChange(pref, newValue);

        if (lastKey.equals("run_in_the_background")) {
            Intent manageNotification = new Intent(getContext(), AppConfig.getServiceClass(getContext()));
            // The service class comes from AppConfig and is started with this custom action
            // through the compat helper; this fragment does not read the new value itself.
            manageNotification.setAction("solsalia.callrecorder.custom.intent.FOREGROUND_UPDATE");
            SettingsUtil.startServiceCompat(getActivity(), manageNotification);
        } else if (lastKey.equals("ignoring_battery_optimizations")) {
            pendingIntent = new Intent();
            final String packageName = getActivity().getPackageName();
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // If the app is already exempt, only the general battery optimisation list can be
            // opened; otherwise a request for this package is sent, with the package passed as a
            // "package:" URI.
            if (pm.isIgnoringBatteryOptimizations(packageName))
                pendingIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else {
                pendingIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                pendingIntent.setData(Uri.parse("package:" + packageName));
            }
            // Failures to start the activity are left to startActivityOrLog, tagged with this
            // class name.
            SettingsUtil.startActivityOrLog(context, pendingIntent, "RunningPreferenceFragment");
        }
        // Always accepts the change; for the battery toggle the stored value is overwritten again
        // in onResume from the real system state.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        if (lastKey.equals("autostart_settings")) {
            pendingIntent = SettingsUtil.createAutoStartIntent();
            SettingsUtil.startActivityOrLog(context, pendingIntent, "RunningPreferenceFragment");
        }
        // Returns false, so the library's default click handling still runs after the autostart
        // intent is started.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same API 23 guard as in onCreatePreferences, so on older versions the removed preference
        // is never looked up. The stored boolean and the switch are set to the same PowerManager
        // result.
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.M){
            final String packageName = getActivity().getPackageName();
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                SettingsUtil.writeBooleanPref(getActivity(), "ignoring_battery_optimizations", true);
                TwoStatePreference ignoringBatteryOptimizationsPref = ((TwoStatePreference)preferenceManager.findPreference("ignoring_battery_optimizations"));
                ignoringBatteryOptimizationsPref.setChecked(true);
            } else {
                SettingsUtil.writeBooleanPref(getActivity(), "ignoring_battery_optimizations", false);
                TwoStatePreference ignoringBatteryOptimizationsPref = ((TwoStatePreference)preferenceManager.findPreference("ignoring_battery_optimizations"));
                ignoringBatteryOptimizationsPref.setChecked(false);
            }
        }
    }
}
