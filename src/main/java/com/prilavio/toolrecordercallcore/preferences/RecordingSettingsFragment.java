/*
 * Settings screen for recording storage: the inbox size limit, internal versus SD card storage,
 * and the recordings folder. Setup fills summaries from the stored values; when no SD card exists,
 * it removes the storage list and forces internal storage. Changes that need confirmation (a
 * smaller inbox, choosing the SD card, resetting the path) open a yes/cancel dialog. That dialog's
 * listeners call back into this fragment. The folder picker returns through onActivityResult with
 * request code 2432.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.DirectoryPicker;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

public class RecordingSettingsFragment extends BasePreferenceFragment {
    ListPreference inboxLimitPref = null;
    /**
     * Limits with a special rule when AppConfig.shouldShowAutoSavePrompt is false. Choosing one of
     * them shows a store redirect and is rejected, and the summary is never set to them.
     */
    private final String[] inboxLimitValues = new String[]{"500", "1000"};
    ListPreference storagePref = null;
    Preference recordingPathPref = null;
    private Preference resetPathPref = null;
    private DeviceInfo settingsHelper = null;

    private void setupStoragePreference() {
        // Stored storage choice: 0 means internal and 1 means external, with 0 as the default. A
        // non-numeric value makes parseInt throw.
        int position = Integer.parseInt(prefs.getString("recording_sd", String.valueOf(0)));

        // The list values 0 and 1 line up with the positions applyStorageChoice tests, and with
        // the two entry labels.
        if (SettingsUtil.hasSdCard(context)) {
            CharSequence[] storageOptions = {resources.getString(R.string.internal),
                    resources.getString(R.string.external)};
            CharSequence[] storageOptionValues = {String.valueOf(0), String.valueOf(1)};
            if (storagePref != null) {
                storagePref.setOnPreferenceChangeListener(this);
                storagePref.setEntries(storageOptions);
                storagePref.setEntryValues(storageOptionValues);
                applyStorageChoice(position);
            }
        } else {
            // Without an SD card, a stored external choice is reset to internal. The storage list
            // is removed from storage_screen in every no-card case.
            if (position == 1) {
                recordingPathPref.setSummary(SettingsUtil.readStringPref(context, "recording_path", SettingsUtil.DEFAULT_RECORDING_PATH));
                resetStorageToInternal();
            }
            ((PreferenceScreen) findPreference("storage_screen")).removePreference(storagePref);
        }
    }

    /**
     * Re-enables the path picker and writes 0 both to the list preference and to recording_sd, so
     * the UI and the stored preference agree.
     */
    final void resetStorageToInternal() {
        recordingPathPref.setEnabled(true);
        storagePref.setSummary(resources.getString(R.string.internal));
        storagePref.setValue(String.valueOf(0));
        SettingsUtil.writeStringPref(context, "recording_sd", String.valueOf(0));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2432 matches the request code sent from onPreferenceClick. A cancelled picker changes
        // nothing.
        if (requestCode == 2432 && resultCode == Activity.RESULT_OK) {
            // Appends CallRecordings to the picker's chosenDir extra. For example, a chosen
            // "/mnt/x" is stored as "/mnt/x/CallRecordings".
            saveRecordingPath(String.format("%s/%s", data.getExtras().get("chosenDir"), "CallRecordings"));
        }

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        inboxLimitPref = ((ListPreference) preferenceScreen.findPreference("inbox_max_rec_limit"));
        inboxLimitPref.setOnPreferenceChangeListener(this);
        // The startup summary follows the same hiding rule as later changes.
        updateInboxLimitSummary("inbox_max_rec_limit", inboxLimitPref.getValue());

        storagePref = ((ListPreference) preferenceManager.findPreference("recording_sd"));
        recordingPathPref = preferenceManager.findPreference("recording_path");
        resetPathPref = preferenceManager.findPreference("reset_recording_path");
        recordingPathPref.setOnPreferenceClickListener(this);
        recordingPathPref.setSummary(prefs.getString("recording_path", SettingsUtil.DEFAULT_RECORDING_PATH));
        resetPathPref.setOnPreferenceClickListener(this);
        // Runs last because it uses storagePref and recordingPathPref, which are assigned just
        // above.
        setupStoragePreference();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        super.onPreferenceChange(preference, newValue);
        boolean result = true;
        // For the inbox limit, checkInboxLimit decides whether the value is saved. A storage
        // change always returns true. So choosing the SD card stores "1" while the
        // external_sd_warning dialog is still open.
        if (lastKey.equals("inbox_max_rec_limit")) {

            result = checkInboxLimit(newValue);
        } else if (lastKey.equals("recording_sd")) {
            int position = Integer.parseInt(newValue.toString());
            if (position == 0) {
                applyStorageChoice(position);
            } else {
                showDialog(DialogType.external_sd_warning);
            }
        }

        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        super.onPreferenceClick(preference);
        if (lastKey.equals("recording_path")) {

            // The request code 2432 is matched again in onActivityResult to read the chosen
            // folder.
            startActivityForResult(new Intent(getActivity(), DirectoryPicker.class), 2432);
        } else if (lastKey.equals("reset_recording_path")) {
            showDialog(DialogType.resetrecordingspath);
        }

        return false;
    }

    /**
     * Compares the new inbox limit with the stored one (default "100"). A smaller limit opens the
     * decrease warning and still returns true. An equal or larger limit updates the summary,
     * except for 500 or 1000 while the prompt flag is false, which shows the redirect and returns
     * false. Example: stored 100 and new 1000 without the flag is rejected; stored 500 and new 100
     * shows the warning. A non-numeric value throws. A null value returns true.
     */
    private boolean checkInboxLimit(Object newValue) {
        if (newValue != null) {
            String newLimitStr;
            int oldThreshold = Integer.valueOf(prefs.getString("inbox_max_rec_limit", "100"));
            newLimitStr = newValue.toString();
            int newThreshold = Integer.valueOf(newValue.toString());

            if (newThreshold < oldThreshold) {
                buildDialog(DialogType.decrease_inbox_size_warning, newValue);
            } else {
                if (newLimitStr.equals(inboxLimitValues[0]) || newLimitStr.equals(inboxLimitValues[1])) {
                    if (!AppConfig.shouldShowAutoSavePrompt(getActivity())) {
                        googlePlayRedirect = false;
                        AppConfig.showDialogFromResource(getActivity(),
                                R.string.redirect_to_google_play, AppConfig.getEnvironment().getPlayStoreUrl());
                        return false;
                    }
                }

                applyInboxLimitValue(newValue);
            }
        }

        return true;
    }

    /**
     * Position 0 enables the path picker and shows the saved path. Any other position disables the
     * picker and shows the SD card recordings folder; if that folder is null, nothing changes. The
     * null checks cover calls made before either preference is found.
     */
    void applyStorageChoice(int position) {
        if (position == 0) {
            // internal
            if (recordingPathPref != null) {
                recordingPathPref.setEnabled(true);
                recordingPathPref.setSummary(SettingsUtil.readStringPref(context, "recording_path", SettingsUtil.DEFAULT_RECORDING_PATH));
            }
            if (storagePref != null) {
                storagePref.setSummary(resources.getString(R.string.internal));
            }
        } else {
            String sdCardDir = SettingsUtil.getSdCardRecordingsDir(context);
            if (sdCardDir != null) {
                if (recordingPathPref != null) {
                    recordingPathPref.setEnabled(false);
                    recordingPathPref.setSummary(sdCardDir);
                }
                if (storagePref != null) {
                    storagePref.setSummary(resources.getString(R.string.external));
                }
            }
        }
    }

    /**
     * Sets the summary to the limit unless it is 500 or 1000 and the prompt flag is false; in that
     * case the old summary stays. Keys other than inbox_max_rec_limit are ignored.
     */
    protected void updateInboxLimitSummary(String key, String newLimitStr) {
        if (key.equals("inbox_max_rec_limit")) {
            Boolean isInPurchaseValues = false;
            if (newLimitStr.equals(inboxLimitValues[0]) || newLimitStr.equals(inboxLimitValues[1])) {
                isInPurchaseValues = true;
            }

            if (AppConfig.shouldShowAutoSavePrompt(getActivity()) || !isInPurchaseValues) {
                Preference inboxLimit = preferenceManager.findPreference("inbox_max_rec_limit");
                inboxLimit.setSummary(newLimitStr);
            }
        }
    }

    protected void showDialog(DialogType id) {
        buildDialog(id, null);
    }

    /**
     * Builds a non-cancelable yes/cancel dialog. Yes goes to RecordingPathWarningClickListener
     * with the requested limit (null when called from showDialog). Cancel goes to
     * WarningClickListener with the stored limit. A type other than the three below reuses the
     * previous dialogMessage.
     */
    private void buildDialog(DialogType id, Object newListSize) {
        dialogBuilder = new AlertDialog.Builder(getActivity());
        // Captured when the dialog opens and handed to the cancel listener.
        String oldListSizeStr = prefs.getString("inbox_max_rec_limit", "100");
        switch (id) {
            case resetrecordingspath:
                dialogMessage = resources.getString(R.string.are_you_sure_reset_recordings_path);
                break;
            case decrease_inbox_size_warning:
                dialogMessage = resources.getString(R.string.decrease_inbox_size_warning);
                break;
            case external_sd_warning:
                dialogMessage = resources.getString(R.string.external_sd_warning);
                break;
        }

        dialogBuilder.setMessage(this.dialogMessage)
                .setCancelable(false)
                .setPositiveButton(resources.getString(R.string.yes), new RecordingPathWarningClickListener(this, id, newListSize))
                .setNegativeButton(resources.getString(R.string.cancel), new WarningClickListener(this, id, oldListSizeStr));
        AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.show();
    }

    void applyInboxLimitValue(Object newValue) {
        // A null value falls back to "100", the same default used when reading the stored limit.
        String newLimitStr = "100";
        if (newValue != null) {
            newLimitStr = newValue.toString();
        }

        // Passing lastKey means the summary changes only if the last touched preference was
        // inbox_max_rec_limit.
        updateInboxLimitSummary(lastKey.toString(), newLimitStr);
    }

    /**
     * Updates the summary, then commits recording_path synchronously. The local prefs hides the
     * field but comes from the same preference manager.
     */
    private void saveRecordingPath(String filteredValue) {
        SharedPreferences prefs = preferenceManager.getSharedPreferences();
        preferenceManager.findPreference("recording_path").setSummary(filteredValue);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("recording_path", filteredValue);
        editor.commit();
    }
}
