/*
 * Shows the shake settings from shake_prefs and, through a dialog, the shake sensitivity setting.
 * When AppConfig.shouldShowAutoSavePrompt is true the toggle and sensitivity entries are live and
 * the "get_auto_call_recorder_pro" entry is removed; otherwise both are disabled and that entry
 * opens a dialog from AppConfig. onResume creates a fresh sensor manager, accelerometer and
 * ShakeDetector with a no-op listener. showSensitivityDialog registers the detector, and either
 * dismissing the dialog or onPause unregisters it. The seek bar writes its value through
 * ShakeSensitivityListener, which uses the static progress field.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.TwoStatePreference;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.RecordingModeConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.ShakeDetector;

public class ShakePreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    protected Context context = null;
    /**
     * Replaced on every resume; package-visible so ShakeDialogDismissListener can unregister the
     * same instance that was registered.
     */
    ShakeDetector shakeDetector;
    protected PreferenceManager preferenceManager = null;
    protected SharedPreferences sharedPreferences = null;
    private Dialog dialog;
    protected String currentKey = "";
    /**
     * Assigned in onResume, which must run before onPause or showSensitivityDialog use it.
     */
    SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Static, so it is shared by every instance. ShakeSensitivityListener writes it on each
     * progress change and reads it back when the drag ends.
     */
    static int progress;
    protected String defaultKey = "";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        context = getActivity();
        preferenceManager = getPreferenceManager();
        sharedPreferences = preferenceManager.getSharedPreferences();
        addPreferencesFromResource(R.xml.shake_prefs);
        Preference shakeSensitivityPref = preferenceManager.findPreference("shake_sensitivity");
        // The same check is made again in onPreferenceChange, so the toggle changes stored
        // settings only in this state.
        if (AppConfig.shouldShowAutoSavePrompt(context)) {
            shakeSensitivityPref.setOnPreferenceClickListener(this);
            preferenceManager.findPreference("shake_enable_ui").setOnPreferenceChangeListener(this);
            Preference getProRecorder = preferenceManager.findPreference("get_auto_call_recorder_pro");
            PreferenceScreen shakeScreen = (PreferenceScreen) preferenceManager.findPreference("shake_screen");
            // Only "shake_screen" is cast to PreferenceScreen, to remove the entry from its
            // parent.
            shakeScreen.removePreference(getProRecorder);
            shakeSensitivityPref.setEnabled(sharedPreferences.getBoolean("shake_enable_ui", false));
        } else {
            ((TwoStatePreference)preferenceManager.findPreference("shake_enable_ui")).setEnabled(false);
            // With both entries disabled, neither gets a click or change listener in this branch.
            shakeSensitivityPref.setEnabled(false);
            preferenceManager.findPreference("get_auto_call_recorder_pro").setOnPreferenceClickListener(this);
        }
    }

    @Override
    public void onPause() {
        // Called on every pause, so the accelerometer is released even if the dialog is still
        // showing when the fragment leaves the screen.
        sensorManager.unregisterListener(shakeDetector);
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        currentKey = preference.getKey();
        switch(currentKey){
            case "shake_enable_ui":
                if (AppConfig.shouldShowAutoSavePrompt(context)) {
                    // The toggle value goes to the key of the current mode through
                    // setShakeEnabled, and the sensitivity entry's enabled state follows the new
                    // value.
                    setShakeEnabled((Boolean) newValue);
                    preferenceManager.findPreference("shake_sensitivity").setEnabled(newValue == Boolean.valueOf(true));
                    RecordingModeConfig.sendSettingsUpdate(getActivity());
                }
                break;
            default:
                break;
        }
        // Always returns true, so the library also stores the new value under "shake_enable_ui".
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        currentKey = preference.getKey();
        switch(currentKey) {
            case "shake_sensitivity": {
                showSensitivityDialog(context);
                break;
            }
            case "get_auto_call_recorder_pro":
                AppConfig.showDialogFromResource(context, R.string.redirect_to_google_play, AppConfig.getEnvironment().getRedirectUrl());
                break;
            default: break;
        }
        // Returns false so the library's default click handling still runs.
        return false;
    }

    @Override
    public void onResume() {
        // A new detector is built on each resume, and onPause unregisters it, so a resumed
        // fragment never holds a registration left over from before.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeDetector = new ShakeDetector(context);
        shakeDetector.setListener(new EmptyShakeListener(this));
        super.onResume();
    }

    /**
     * Keeps "shake_enable_ui" and the mode-specific key that applyRecordingMode reads in step:
     * modes 1 and 2 write "shake_enable", mode 0 writes "shake_enable_manual_mode", and any other
     * mode writes nothing.
     */
    private void setShakeEnabled(final boolean value) {
        final int recordingMode = SettingsUtil.readIntPref(context, "recording_mode", 1);
        switch(recordingMode){
            case 1:
            case 2:
                SettingsUtil.writeBooleanPref(context, "shake_enable", value);
                break;
            case 0:
                SettingsUtil.writeBooleanPref(context, "shake_enable_manual_mode", value);
                break;
        }
    }

    private void showSensitivityDialog(final Context context) {
        SharedPreferences readSharedPreferences = preferenceManager.getSharedPreferences();
        // Accelerometer events flow to the detector only from here until the dialog is dismissed
        // or the fragment pauses.
        sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.shake_sensitivity);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        SeekBar seekBar = new SeekBar(context);
        // Stored shake thresholds range from 3 to 40; the seek bar shows the inverse as a percentage
        float seekbarValue = ((readSharedPreferences.getInt("shake_value", AppConfig.shakeThreshold) - 3) / 37.0f) * 100;
        // Example: a stored threshold of 14 gives (11 / 37) * 100 = 29.7, rounded to 30, so the
        // bar starts at 70. A higher bar position means a lower threshold.
        float inv_seekbarValue = (100 - Math.round(seekbarValue));
        seekBar.setProgress(Math.round(inv_seekbarValue));
        // The listener is attached after setProgress, so setting the initial position does not
        // reach it.
        seekBar.setOnSeekBarChangeListener(new ShakeSensitivityListener(this, readSharedPreferences));
        linearLayout.addView(seekBar);
        final TextView textView = new TextView(context);
        textView.setText("\n");
        textView.setWidth(240);
        textView.setPadding(4, 0, 4, 5);
        linearLayout.addView(textView);
        builder.setView(linearLayout);
        dialog = builder.create();
        // The dismiss listener unregisters the detector registered above, whether the dialog is
        // cancelled or closed.
        dialog.setOnDismissListener(new ShakeDialogDismissListener(this));
        dialog.show();
    }
}
