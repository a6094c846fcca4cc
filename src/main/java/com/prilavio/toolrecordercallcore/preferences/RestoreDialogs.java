/*
 * Backup and restore settings screen plus its two confirmation dialogs. Clicking backup starts a
 * sync, first asking through OverwriteBackupDialog when a backup already exists. When an auto-save
 * prompt is due, the auto-save contacts entry opens the contact picker. RestoreDialog stores its
 * hosting activity in the static restoreListener when it builds its dialog and clears it on
 * destroy; RestoreConfirmListener calls that listener after the confirm button. onResume keeps the
 * auto-save contacts summary current.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.preference.Preference;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.AutosaveChooser;
import com.prilavio.toolrecordercallcore.ContactActivity;
import com.prilavio.toolrecordercallcore.PermissionUtils;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.cloud.RecordingBackup;
import com.prilavio.toolrecordercallcore.cloud.SyncService;

public class RestoreDialogs extends BasePreferenceFragment {
    /**
     * The hosting activity must implement RestoreListener, or the cast in onCreateDialog throws
     * ClassCastException.
     */
    public static class RestoreDialog extends AppCompatDialogFragment {
        /**
         * Read by RestoreConfirmListener to choose sync code 8 over 7; it is false unless other
         * code in the package sets it.
         */
        boolean replaceExisting = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            restoreListener = (RestoreListener) getActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.confirm_restore)
                    .setPositiveButton(R.string.ok, new RestoreConfirmListener(this))
                    .setNegativeButton(R.string.cancel, new RestoreCancelListener(this));
            return builder.create();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cleared only while it still points at this dialog's activity, so a listener set by
            // another activity is left untouched.
            if (restoreListener == getActivity()) {
                restoreListener = null;
            }
        }
    }

    /**
     * Shown from the backup click when a backup already exists; OK runs OverwriteConfirmListener
     * and Cancel does nothing.
     */
    public static class OverwriteBackupDialog extends AppCompatDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.overwrite_backup)
                    .setPositiveButton(R.string.ok, new OverwriteConfirmListener(this))
                    .setNegativeButton(R.string.cancel, new OverwriteCancelListener(this));
            return builder.create();
        }
    }

    /**
     * Layout summary of "contacts_to_autosave", captured in onCreatePreferences and restored when
     * no contacts are chosen.
     */
    private CharSequence defaultAutosaveSummary;

    private void updateAutosaveSummary() {
        AutosaveChooser chooser = AutosaveChooser.create(getContext(), "contacts_to_autosave", new RecordingsManager(getContext()));
        // For example, 2 chosen contacts produce the contacts_will_be_autosave string formatted
        // with 2.
        int recCount = chooser.count();
        Preference autosavePhoneNumbersPrefs = preferenceManager.findPreference("contacts_to_autosave");
        // The count summary is shown when at least one contact is chosen, otherwise the original summary.
        if (recCount > 0)
            autosavePhoneNumbersPrefs.setSummary(String.format(getString(R.string.contacts_will_be_autosave), recCount));
        else
            autosavePhoneNumbersPrefs.setSummary(defaultAutosaveSummary);
    }

    /**
     * Static and shared by every RestoreDialog; it is null until a dialog is created.
     */
    public static RestoreListener restoreListener;

    public interface RestoreListener {
        void onRestoreRequested();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // Captured before onResume's first update, so the zero-contacts case can restore the
        // layout text.
        defaultAutosaveSummary = preferenceManager.findPreference("contacts_to_autosave").getSummary();

        // Without a due auto-save prompt, the contacts entry gets no click listener and never
        // opens the picker.
        if (AppConfig.shouldShowAutoSavePrompt(getActivity())) {
            preferenceManager.findPreference("contacts_to_autosave").setOnPreferenceClickListener(this);
        }

        preferenceManager.findPreference("backup");
        preferenceManager.findPreference("backup").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        super.onPreferenceChange(p, newValue);
        // Returning true lets every change be stored.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        super.onPreferenceClick(p);
        if (lastKey.equals("contacts_to_autosave")) {
            pendingIntent = new Intent(getActivity(), ContactActivity.class);
            pendingIntent.putExtra("type", "contacts_to_autosave");
            SettingsUtil.startActivityOrLog(context, pendingIntent, "MoreOptionsPreferenceFragment");
        } else if (lastKey.equals("backup")) {
            // Stops when ensureStoragePermissions returns false. Otherwise an existing backup
            // opens the overwrite dialog tagged "backup_override", and no backup starts sync code
            // 6 directly.
            if (!PermissionUtils.ensureStoragePermissions(getActivity())) {
                return false;
            } else if (RecordingBackup.backupExists())
                new OverwriteBackupDialog().show(getActivity().getSupportFragmentManager(), "backup_override");
            else {
                SyncService.startSync(getActivity(), 6);
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on each resume, so the count reflects changes made in ContactActivity.
        updateAutosaveSummary();
    }
}
