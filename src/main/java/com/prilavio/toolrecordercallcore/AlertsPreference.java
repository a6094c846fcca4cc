package com.prilavio.toolrecordercallcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;

/**
 * Binds the "overlay_controls_ui" switch of a settings page to the overlay controls. Turning the
 * switch on stores the value for the current recording mode and asks for the permission to draw
 * over other apps when it is not granted yet.
 */
public class AlertsPreference {
    final PreferenceFragmentCompat fragment;
    private TwoStatePreference overlaySwitch = null;

    public AlertsPreference(PreferenceFragmentCompat fragment) {
        this.fragment = fragment;
    }

    /**
     * Opens the system screen where the user lets this app draw over other apps.
     */
    public static void requestOverlayPermission(AppCompatActivity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        SettingsUtil.startActivityOrLog(activity, intent, "AlertsPreference");
    }

    /**
     * Below API 23 the permission is granted at install time.
     */
    public static boolean canDrawOverlays(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.canDrawOverlays(activity);
    }

    public void init() {
        overlaySwitch = (TwoStatePreference) fragment.getPreferenceManager().findPreference("overlay_controls_ui");
        if (overlaySwitch != null) {
            overlaySwitch.setOnPreferenceChangeListener(new AlertsPreferenceChangeListener(this));
        }
    }

    /**
     * True while the overlay permission is still missing, that is while turning the controls on
     * has to go through the permission screen first.
     */
    public boolean isOverlayEnabled() {
        return !canDrawOverlays(fragment.getActivity());
    }

    /**
     * Checks or unchecks the switch and stores the value, asking for the permission when needed.
     */
    public void setOverlayEnabled(boolean enabled) {
        if (overlaySwitch != null) {
            overlaySwitch.setChecked(enabled);
        }
        setAlertsEnabled(enabled);
    }

    /**
     * True when the switch is on but the permission was not granted, for example when the user
     * came back from the permission screen without granting it.
     */
    public boolean needsUpdate() {
        return overlaySwitch != null && overlaySwitch.isChecked() && isOverlayEnabled();
    }

    /**
     * Turns the switch and the stored value off again.
     */
    public void update() {
        overlaySwitch.setChecked(false);
        storeValue(false);
    }

    /**
     * Stores the value under the key of the current recording mode (manual mode 0 has its own),
     * tells the service, and asks for the permission when the controls are turned on without it.
     */
    public void setAlertsEnabled(boolean enabled) {
        storeValue(enabled);
        if (enabled && isOverlayEnabled()) {
            requestOverlayPermission((AppCompatActivity) fragment.getActivity());
        }
    }

    private void storeValue(boolean enabled) {
        Context context = fragment.getActivity();
        int mode = SettingsUtil.readIntPref(context, "recording_mode", 1);
        SettingsUtil.writeBooleanPref(context, mode == 0 ? "overlay_controls_manual_mode" : "manual_controls", enabled);
        RecordingModeConfig.sendSettingsUpdate(context);
    }
}
