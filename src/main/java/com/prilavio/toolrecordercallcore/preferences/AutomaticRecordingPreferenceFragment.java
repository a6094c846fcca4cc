/*
 * Settings screen for automatic recording that loads automatic_recording_prefs and registers
 * itself as click and change listener on the contact list, speaker and built-in recorder
 * preferences. Each reaction writes shared settings through SettingsUtil and usually broadcasts
 * them with RecordingModeConfig.sendSettingsUpdate. Changes that need confirmation are vetoed by
 * returning false and are shown as dialogs, whose buttons are handled by listener classes given
 * this fragment. onCreatePreferences must run first, since it sets the context, preferenceManager,
 * layoutResolver and contact preference fields that the other methods use.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.TwoStatePreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AutosaveChooser;
import com.prilavio.toolrecordercallcore.ContactActivity;
import com.prilavio.toolrecordercallcore.LayoutResolver;
import com.prilavio.toolrecordercallcore.RecordingsManager;
import com.prilavio.toolrecordercallcore.RecordingModeConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.builtin.BuiltInRecorder;

public class AutomaticRecordingPreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Built-in recorder support for this device; isConfigured decides whether the built-in
     * recorder preferences are shown at all.
     */
    private BuiltInRecorder recorderSupport;
    PreferenceManager preferenceManager = null;
    /**
     * Key of the preference last changed or clicked, used to pick the branch in both listener
     * callbacks.
     */
    private String lastKey = "";
    /**
     * Return value of onPreferenceChange; it is reset to true on each change, and false vetoes the
     * change so the switch keeps its old state until a dialog listener decides.
     */
    private boolean handled;
    private Intent intent = null;
    Context context = null;
    Preference contactsToRecordPref = null;
    Preference contactsToIgnorePref = null;
    /**
     * Most recent built-in recorder dialog, kept so onResume can dismiss it.
     */
    private AlertDialog dialog = null;
    /**
     * Activity name from BuiltInRecorder; when empty, the device-settings dialogs label their
     * positive button "ok" instead of "call settings".
     */
    String settingsHint = "";
    private LayoutResolver layoutResolver = null;

    public AutomaticRecordingPreferenceFragment() {
        handled = false;
    }

    /**
     * Builds the built-in recorder dialog from the layout chosen by LayoutResolver. Its checkbox
     * starts with the current managed_built_in_recorder state, OK passes that checkbox to
     * RecordingModeConfirmListener, and Cancel goes to ResetRecordingModeListener.
     */
    private void showBuiltInRecorderDialog() {
        dialog = null;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = getLayoutInflater().inflate(layoutResolver.getLayoutResource(LayoutResolver.LayoutKey.DIALOG_BUILT_IN_RECORDER), null);
        final CheckBox check = view.findViewById(R.id.cb_managed_built_in_recorder);
        final TextView explan = view.findViewById(R.id.dialog_body);
        final TextView explan2 = view.findViewById(R.id.dialog_body_2);

        explan.setText(String.format("%s\n%s\n%s\n",
                getResources().getString(R.string.built_in_recorder_explanation_1),
                getResources().getString(R.string.built_in_recorder_explanation_2),
                getResources().getString(R.string.built_in_recorder_explanation_3)));
        explan2.setText(getResources().getString(R.string.manage_Storage_explanation));

        // The cast requires the managed_built_in_recorder preference to be a
        // SwitchPreferenceCompat, or it throws ClassCastException.
        final SwitchPreferenceCompat isChecked = (SwitchPreferenceCompat) preferenceManager.findPreference("managed_built_in_recorder");
        final boolean shouldCheck = isChecked.isChecked();

        check.setChecked(shouldCheck);

        builder.setView(view)
                .setPositiveButton(getResources().getString(R.string.ok), new RecordingModeConfirmListener(this, check))
                .setNegativeButton(getResources().getString(R.string.cancel), new ResetRecordingModeListener(this));

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads the saved record and ignore contact lists over one RecordingsManager and writes their
     * counts into the two preference summaries; the preference fields must already be set by
     * onCreatePreferences.
     */
    final void refreshContactSummaries() {
        RecordingsManager db = new RecordingsManager(getContext());
        AutosaveChooser recordList = AutosaveChooser.create(
                getContext(),
                "contacts_to_record",
                db
        );
        AutosaveChooser ignoreList = AutosaveChooser.create(
                getContext(),
                "contacts_to_ignore",
                db
        );
        updateContactsSummary(recordList, contactsToRecordPref, R.string.define_which_contacts_will_be_recorded, R.string.contacts_will_be_recorded);
        updateContactsSummary(ignoreList, contactsToIgnorePref, R.string.define_which_contacts_will_be_ignored, R.string.contacts_will_be_ignored);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        context = this.getActivity();
        layoutResolver = new LayoutResolver(context);
        addPreferencesFromResource(R.xml.automatic_recording_prefs);

        preferenceManager = getPreferenceManager();

        Preference recordContactsSwitch = preferenceManager.findPreference("record_contacts_switch");
        recordContactsSwitch.setOnPreferenceChangeListener(this);

        preferenceManager.findPreference("contacts_to_record").setOnPreferenceClickListener(this);
        preferenceManager.findPreference("contacts_to_ignore").setOnPreferenceClickListener(this);

        preferenceManager.findPreference("auto_speaker_ui").setOnPreferenceChangeListener(this);

        final PreferenceCategory builtInRecorderCategory = (PreferenceCategory) preferenceManager.findPreference("built_in_recorder_category");
        TwoStatePreference builtInRecorderPreference = (TwoStatePreference) preferenceManager.findPreference("built_in_recorder");

        TwoStatePreference managedBuiltInRecorderPreference = (TwoStatePreference) preferenceManager.findPreference("managed_built_in_recorder");
        // settingsHint stays empty when getInstance returns null.
        recorderSupport = BuiltInRecorder.getInstance(context);
        if (recorderSupport != null) {
            settingsHint = recorderSupport.getActivityName();
        }
        // When configured, both switches get this listener, and the managed switch is enabled only
        // if the stored built_in_recorder flag is true; a false flag leaves its current enabled
        // state untouched. When not configured, the category and both switches are hidden instead.
        if (recorderSupport.isConfigured()) {
            builtInRecorderPreference.setOnPreferenceChangeListener(this);
            managedBuiltInRecorderPreference.setOnPreferenceChangeListener(this);
            boolean builtInRecorderState = SettingsUtil.readBooleanPref(
                    context,
                    "built_in_recorder",
                    false
            );
            if (builtInRecorderState) {
                managedBuiltInRecorderPreference.setEnabled(true);
            }
        } else {
            builtInRecorderCategory.setVisible(false);
            builtInRecorderPreference.setVisible(false);
            managedBuiltInRecorderPreference.setVisible(false);
        }
        // These fields are filled only here, so updateContactsSummary callers depend on this
        // method having run.
        contactsToRecordPref = preferenceManager.findPreference("contacts_to_record");
        contactsToIgnorePref = preferenceManager.findPreference("contacts_to_ignore");
    }

    /**
     * Three changes are vetoed and sent to a dialog: turning record_contacts_switch off, turning
     * built_in_recorder on, and turning managed_built_in_recorder on. All other changes, including
     * the opposite directions, are accepted at once.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        lastKey = preference.getKey();
        handled = true;
        if (lastKey.equals("record_contacts_switch")) {
            // Example: switching record_contacts_switch off returns false, so it stays on while
            // the dont_record_contacts_warning dialog asks for confirmation.
            if (!(boolean) newValue) {
                handled = false;
                showDialog(BasePreferenceFragment.DialogType.dont_record_contacts_warning);
            } else {
                updateContactPreferencesEnabled(true);
                // Turning contact recording on also stores default_mode as the string "0" before
                // broadcasting, then refreshes summaries because the enabled states just changed.
                SettingsUtil.writeStringPref(getActivity(), "default_mode", String.valueOf(0));
                RecordingModeConfig.sendSettingsUpdate(getActivity());
                this.refreshContactSummaries();
            }
        } else if (lastKey.equals("auto_speaker_ui")) {
            updateAutoSpeaker(newValue);
        } else if (lastKey.equals("built_in_recorder")) {
            // Boolean.valueOf on the text form yields true only for "true", ignoring case;
            // anything else counts as off.
            boolean valueToSet = Boolean.valueOf(newValue.toString());
            if (valueToSet) {
                handled = false;
                showBuiltInRecorderDialog();
            } else {
                // Turning the built-in recorder off is accepted immediately: recording_mode 1 is
                // stored and applied, and the managed switch is disabled, while the dialog only
                // offers to open device settings.
                showDialog(BasePreferenceFragment.DialogType.open_call_recording_option_in_device_settings_for_disable);
                SettingsUtil.writeIntPref(context, "recording_mode", 1);
                RecordingModePreferenceActivity.applyRecordingMode(this.getActivity(), 1);
                TwoStatePreference switchPreference = (TwoStatePreference) preferenceManager.findPreference("managed_built_in_recorder");
                switchPreference.setEnabled(false);
            }
            // The update is broadcast in both branches, including when the change was vetoed for
            // the dialog.
            RecordingModeConfig.sendSettingsUpdate(getActivity());
        } else if (lastKey.equals("managed_built_in_recorder")) {
            // Turning the managed switch off needs no dialog, so handled stays true and the change
            // is accepted.
            boolean valueToSet = Boolean.valueOf(newValue.toString());
            if (valueToSet) {
                handled = false;
                showDialog(BasePreferenceFragment.DialogType.managed_built_in_recorder_warning);
            }
        }
        return handled;
    }

    /**
     * Both contact list preferences open ContactActivity with a "type" extra equal to their key;
     * returning false leaves the click to the default preference handling as well.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        lastKey = preference.getKey();
        if (lastKey.equals("contacts_to_record")) {
            intent = new Intent(this.getActivity(), ContactActivity.class);
            intent.putExtra("type", "contacts_to_record");
            SettingsUtil.startActivityOrLog(context, intent, "AutomaticRecordinPrfFrg");
        } else if (lastKey.equals("contacts_to_ignore")) {
            intent = new Intent(this.getActivity(), ContactActivity.class);
            intent.putExtra("type", "contacts_to_ignore");
            SettingsUtil.startActivityOrLog(context, intent, "AutomaticRecordinPrfFrg");
        }
        return false;
    }

    /**
     * Closes any built-in recorder dialog still open, then reads record_contacts_switch (default
     * false) to set enable states before refreshing summaries, so counts edited in ContactActivity
     * appear on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dialog != null) {
            dialog.dismiss();
        }
        boolean enabled = SettingsUtil.readBooleanPref(context, "record_contacts_switch", false);
        updateContactPreferencesEnabled(enabled);
        this.refreshContactSummaries();
    }

    private void addPositiveButton(AlertDialog.Builder dialog, BasePreferenceFragment.DialogType dialogType) {
        dialog.setPositiveButton(getPositiveButtonLabel(dialogType), new AutoRecordingDialogClickListener(this, dialogType));
    }

    /**
     * Only the two device-settings dialog types can get the "ok" or "call settings" label,
     * depending on settingsHint; every other type gets "yes".
     */
    private String getPositiveButtonLabel(BasePreferenceFragment.DialogType dialogType) {
        switch (dialogType) {
            case open_call_recording_option_in_device_settings:
            case open_call_recording_option_in_device_settings_for_disable:
                return settingsHint.isEmpty() ? getResources().getString(R.string.ok) : getResources().getString(R.string.call_settings);
        }
        return getResources().getString(R.string.yes);
    }

    /**
     * The two lists are enabled in opposite states: the record list when the flag is false, the
     * ignore list when it is true. This must run before refreshContactSummaries, which reads
     * isEnabled.
     */
    void updateContactPreferencesEnabled(boolean enabled) {
        preferenceManager.findPreference("contacts_to_record").setEnabled(!enabled);
        preferenceManager.findPreference("contacts_to_ignore").setEnabled(enabled);
    }

    /**
     * Types not listed here yield an empty message.
     */
    private String getDialogMessage(BasePreferenceFragment.DialogType dialogType) {
        switch (dialogType) {
            case open_call_recording_option_in_device_settings:
                return String.format("%s\n%s",
                        getResources().getString(R.string.ask_to_open_call_recording_option_in_device_settings_1),
                        getResources().getString(R.string.ask_to_open_call_recording_option_in_device_settings_2));


            case dont_record_contacts_warning:
                return getResources().getString(R.string.are_you_sure_dont_record_contacts);

            case managed_built_in_recorder_warning:
                return String.format("%s\n\n%s", getResources().getString(R.string.manage_Storage_explanation), getResources().getString(R.string.allow_delete_and_move));
            case open_call_recording_option_in_device_settings_for_disable:
                return String.format("%s\n", getResources().getString(R.string.ask_to_open_call_recording_option_in_device_settings_3));
        }
        return "";
    }

    /**
     * Example: count 3 on an enabled preference formats filledSummary with 3; a count of 0 or a
     * disabled preference shows defaultSummary.
     */
    private void updateContactsSummary(AutosaveChooser list, Preference preference, int defaultSummary, int filledSummary) {
        int count = list.count();
        if (count > 0 && preference.isEnabled()) {
            preference.setSummary(String.format(getString(filledSummary), count));
        } else {
            preference.setSummary(getString(defaultSummary));
        }
    }


    /**
     * The for_disable type gets only a positive button and can be dismissed by back or an outside
     * touch. Every other type also gets a cancel button and cannot be cancelled, so the user must
     * press one of the two buttons.
     */
    protected void showDialog(BasePreferenceFragment.DialogType dialogType) {
        AlertDialog newDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getDialogMessage(dialogType));
        addPositiveButton(builder, dialogType);
        switch (dialogType) {
            case open_call_recording_option_in_device_settings_for_disable:
                newDialog = builder.create();
                newDialog.setCancelable(true);
                newDialog.setCanceledOnTouchOutside(true);
                break;
            default:
                addCancelButton(builder, dialogType);
                newDialog = builder.create();
                newDialog.setCancelable(false);
        }
        newDialog.show();
    }

    private void addCancelButton(AlertDialog.Builder dialog, final BasePreferenceFragment.DialogType dialogType) {
        dialog.setNegativeButton(getResources().getString(R.string.cancel), new AutoRecordingCancelListener(this, dialogType));
    }

    /**
     * Stored recording_mode (default 1) selects the key: 1 or 2 write auto_speaker, 0 writes
     * auto_speaker_manual_mode, and any other mode writes nothing but still broadcasts. The cast
     * needs newValue to be a Boolean.
     */
    private void updateAutoSpeaker(Object value) {
        int mode = SettingsUtil.readIntPref(context, "recording_mode", 1);
        if (mode == 1 || mode == 2) {
            SettingsUtil.writeBooleanPref(context, "auto_speaker", (boolean) value);
        } else if (mode == 0) {
            SettingsUtil.writeBooleanPref(context, "auto_speaker_manual_mode", (boolean) value);
        }
        RecordingModeConfig.sendSettingsUpdate(getActivity());
    }
}
