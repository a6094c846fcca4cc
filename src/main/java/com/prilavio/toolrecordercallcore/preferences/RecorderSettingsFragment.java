/*
 * Backs the recorder settings screen and keeps its interdependent options consistent: file type,
 * audio source, audio method, presets, automatic configuration, Bluetooth, loudness and recording
 * delays. onCreatePreferences looks up each preference, registers this fragment as its listener
 * and fills the method and preset lists. Changes and clicks then arrive through onPreferenceChange
 * and onPreferenceClick, which dispatch on lastKey after calling the superclass handler. The
 * handlers read and write shared preference keys (audio_source, audio_method, file_type, the
 * presets variants) through SettingsUtil and PresetManager, and refresh displayed text through
 * updatePreferenceSummary. Confirmation dialogs can hold back a change by clearing
 * googlePlayRedirect, which becomes the listener's return value.
 */
package com.prilavio.toolrecordercallcore.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.AppConfig;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.device.DeviceConditions;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;
import com.prilavio.toolrecordercallcore.presets.AudioPreset;
import com.prilavio.toolrecordercallcore.presets.PresetManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Numeric codes used throughout, as rendered by updatePreferenceSummary: file type 0 3GP, 1 AMR, 2
 * WAV, 3 AAC, 4 MP4; audio source -1 automatic, 0 default, then 1 to 7; audio method 0 default,
 * otherwise a method number.
 */
public class RecorderSettingsFragment extends BasePreferenceFragment {

    /**
     * Package-private and written by setFileType, so it must be assigned in onCreatePreferences
     * before any handler that changes the file type runs.
     */
    ListPreference fileTypePreference = null;
    private ListPreference audioSourcePreference = null;
    private ListPreference audioMethodPreference = null;
    private PresetManager presetManager = null;
    /**
     * Static, so all instances of the fragment share it and it holds whatever the most recent
     * onCreatePreferences looked up.
     */
    private static Preference automaticConfigPreference;
    private PreferenceScreen preferenceScreen2 = null;
    /**
     * Also static and shared across instances; onCreatePreferences reassigns it each time the
     * screen is built.
     */
    static Preference loudnessPreference;

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        super.onCreatePreferences(bundle, s);
        // The key returned here is read at the end of this method to show the stored value, with 0
        // when nothing is stored.
        String loudnesStr = SettingsUtil.getLoudnessKey(context);
        presetManager = SettingsUtil.getRecorder(getActivity());
        // Kept separately from the base class preferenceScreen field; setAutomaticConfigEnabled
        // looks up presets_list and file_type through this one.
        preferenceScreen2 = getPreferenceScreen();
        fileTypePreference = (ListPreference) preferenceScreen.findPreference("file_type");
        fileTypePreference.setOnPreferenceChangeListener(this);
        Preference localPreference1 = preferenceManager.findPreference("bluetooth_switch");
        localPreference1.setOnPreferenceChangeListener(this);
        Preference localPreference2 = preferenceManager.findPreference("boostvolume");
        localPreference2.setOnPreferenceClickListener(this);
        audioSourcePreference = (ListPreference) preferenceScreen.findPreference("audio_source_view");
        audioSourcePreference.setOnPreferenceChangeListener(this);
        // Shows the stored file type as its format name right away instead of waiting for the
        // first change.
        updatePreferenceSummary("file_type", fileTypePreference.getValue());
        audioMethodPreference = (ListPreference) findPreference("audio_method_view");
        audioMethodPreference.setOnPreferenceChangeListener(this);
        loudnessPreference = preferenceScreen.findPreference("loudness_level");
        loudnessPreference.setOnPreferenceClickListener(this);
        // Below API 16 the loudness and method rows are taken off the screen, but
        // audioMethodPreference keeps its reference, so later enable and disable calls still reach
        // it.
        if (SettingsUtil.isSdkBelow(16)) {
            PreferenceScreen localPreferenceScreen = (PreferenceScreen) findPreference("recording_screen");
            if (localPreferenceScreen != null) {
                localPreferenceScreen.removePreference(loudnessPreference);
                localPreferenceScreen.removePreference(audioMethodPreference);
            }
        }
        Preference localPreference3 = preferenceScreen.findPreference("presets_list");
        localPreference3.setOnPreferenceChangeListener(this);
        automaticConfigPreference = preferenceManager.findPreference("automatic_configuration_switch");
        automaticConfigPreference.setOnPreferenceChangeListener(this);
        Preference localPreference5 = preferenceManager.findPreference("delayed_recording");
        localPreference5.setOnPreferenceClickListener(this);
        // Both fillers look preferences up again by key, so they run only after the lookups above
        // have succeeded.
        populateAudioMethodEntries();
        populatePresetEntries();
        // The stored integer is formatted as decimal text, because updatePreferenceSummary expects
        // string values.
        updatePreferenceSummary(loudnesStr, String.format("%d", new Object[]{
                Integer.valueOf(SettingsUtil.readIntPref(getActivity(), loudnesStr, 0))
        }));
    }

    /**
     * Runs from onPreferenceChange before the new value is saved, so i is the previous source, j
     * the chosen one and k the current method choice. With method 0, choosing source 0 resets to
     * the default preset and source 4 enables the voice call checker. Leaving source 0 for another
     * source resets the delays. The effective source is always written to audio_source, for
     * example j 0 with device preset source 1 writes "1".
     */
    private void onAudioSourceChanged(Object paramObject) {
        int i = Integer.parseInt(SettingsUtil.readStringPref(context, "audio_source_view", String.valueOf(0)));
        int j = Integer.valueOf(paramObject.toString());
        int k = Integer.valueOf(SettingsUtil.readStringPref(getActivity(), "audio_method_view", String.valueOf(0)));
        AudioPreset localAudioPreset = presetManager.buildDevicePreset();
        if (k == 0) {
            switch (j) {
                case 0:
                    resetToDefaultLoudness();
                    break;
                case 4:
                    SettingsUtil.enableVoiceCallChecker(context);
                    updatePreferenceSummary("loudness_level", String.valueOf(SettingsUtil.getLoudnessLevel(context)));
                    break;
                default:
                    break;
            }
            // The delays are reset only on the step from the default source to a specific one, for
            // example i 0 and j 5.
            if (i == 0 && j != 0) {
                presetManager.resetDelays();
            }
        } else if (j == 4) {
            SettingsUtil.enableVoiceCallChecker(context);
        }
        // 0 means "default": use the source of the device preset
        int m = j != 0 ? j : localAudioPreset.getSource();
        SettingsUtil.writeStringPref(context, "audio_source", String.valueOf(m));
        // lastKey is audio_source_view here, so the summary is refreshed only when the selection
        // differs from the stored one.
        if (i != j) {
            updatePreferenceSummary(lastKey, String.valueOf(j));
        }
    }


    /**
     * paramObject is the new switch state. The presets method is read with a fallback of 1, and it
     * decides which file types the automatic mode allows.
     */
    private void onAutomaticConfigChanged(Object paramObject) {
        boolean bool = ((Boolean) paramObject).booleanValue();
        int i = Integer.parseInt(SettingsUtil.readStringPref(getActivity(), "audio_method_presets", String.valueOf(1)));
        if (bool) {
            // Below API 16 the manual file type is saved under old_sdk_manual_audio_foramt so it
            // can be restored later. Method 2 then forces WAV, and any other method moves a WAV
            // choice to AMR: for example i 1 and stored file type 2 give setFileType(1).
            if (SettingsUtil.isSdkBelow(16)) {
                int j = Integer.parseInt(SettingsUtil.readStringPref(getActivity(), "file_type", SettingsUtil.getDefaultFileType()));
                SettingsUtil.writeIntPref(getActivity(), "old_sdk_manual_audio_foramt", j);
                if (i == 2) {
                    setFileType(2);
                } else if (j == 2) {
                    setFileType(1);
                }
            } else {
                applyFileTypeForMethod(i);
                updatePreferenceSummary("loudness_level_presets", String.format("%d", new Object[]{
                        Integer.valueOf(SettingsUtil.readIntPref(getActivity(), "loudness_level_presets", SettingsUtil.getDefaultLoudness()))
                }));
            }
            // Locks the manual rows, filters the file type list for the presets method and then
            // shows the selected preset, in that order.
            setAutomaticConfigEnabled(bool);
            updateFileTypeEntries(bool, i);
            updatePresetsSummary();
        } else {
            // Turning automatic configuration off is refused here: returning false keeps the
            // switch on, and only the confirmation dialog's listeners act on the answer.
            googlePlayRedirect = false;
            confirmPresetsDisable();
        }
    }

    /**
     * Method 0 shows the default label; any other number shows the method word followed by the
     * number, for example 2 gives "<method> 2".
     */
    private void updateAudioMethodSummary(int paramInt)
    {
        if (paramInt == 0)
        {
            updatePreferenceSummary("audio_method_view", String.format("%s", new Object[] { this.resources.getString(R.string.default_word) }));
            return;
        }
        Object[] arrayOfObject = new Object[2];
        arrayOfObject[0] = this.resources.getString(R.string.method);
        arrayOfObject[1] = Integer.valueOf(paramInt);
        updatePreferenceSummary("audio_method_view", String.format("%s %d", arrayOfObject));
    }

    /**
     * The highest method offered is 4 when DeviceConditions reports the audio mode set and the SDK
     * is 23 or later. Otherwise it is 2 on SDK 16 and later, and on older systems the list is left
     * as it was. Entries and values are built in step from 0 up to that limit.
     */
    private void populateAudioMethodEntries()
    {
        int i = 0;
        DeviceInfo localDeviceInfo = new DeviceInfo(this.context);
        DeviceConditions localDeviceConditions = new DeviceConditions(localDeviceInfo);
        int j;
        if ((localDeviceConditions.isAudioModeSet()) && (SettingsUtil.isSdkAtLeast(23))) {
            j = 4;
        } else {
            if (!SettingsUtil.isSdkAtLeast(16)) {
                return;
            }
            j = 2;
        }
        ListPreference preference = (ListPreference) this.preferenceManager.findPreference("audio_method_view");
        ArrayList localArrayList1 = new ArrayList();
        ArrayList localArrayList2 = new ArrayList();
        // With j 2 this yields entries default, method 1, method 2 and values "0", "1", "2", so
        // each entry value equals its method number.
        while (i <= j)
        {
            if (i == 0)
            {
                localArrayList1.add(String.format("%s", new Object[] { this.resources.getString(R.string.default_word) }));
            }
            else
            {
                Object[] arrayOfObject = new Object[2];
                arrayOfObject[0] = this.resources.getString(R.string.method);
                arrayOfObject[1] = Integer.valueOf(i);
                localArrayList1.add(String.format("%s %d", arrayOfObject));
            }
            localArrayList2.add(String.valueOf(i));
            i++;
        }
        // Both lists hold the same number of items, so sizing both arrays from the entries keeps
        // labels and values paired.
        int k = localArrayList1.size();
        preference.setEntries((CharSequence[])localArrayList1.toArray(new CharSequence[k]));
        preference.setEntryValues((CharSequence[])localArrayList2.toArray(new CharSequence[k]));
    }

    /**
     * Index 0 is always listed as the default. Other indexes are listed only when isPresetEnabled
     * returns false, and their values stay as the preset index, so gaps are possible. For example,
     * four presets with preset 2 enabled give values "0", "1", "3". Nothing happens when no
     * PresetManager was obtained.
     */
    private void populatePresetEntries() {
        if (presetManager != null) {
            ListPreference preference = (ListPreference) preferenceManager.findPreference("presets_list");
            ArrayList entries = new ArrayList();
            ArrayList entryValues = new ArrayList();
            int presetCount = presetManager.getPresetCount();
            for (int i = 0; i < presetCount; i++) {
                if (i == 0) {
                    entries.add(resources.getString(R.string.default_word));
                    entryValues.add(String.format("%d", 0));
                } else if (!presetManager.isPresetEnabled(i)) {
                    entries.add(String.format("%s %s", resources.getString(R.string.configuration), String.format("%d", i)));
                    entryValues.add(String.valueOf(i));
                }
            }
            int j = entries.size();
            preference.setEntries((CharSequence[]) entries.toArray(new CharSequence[j]));
            preference.setEntryValues((CharSequence[]) entryValues.toArray(new CharSequence[j]));
        }
    }

    private void onBluetoothSwitchChanged() {
        // Reads the stored value, not the incoming one. When the stored value is false, the change
        // is refused and a Bluetooth confirmation dialog is shown.
        if (!prefs.getBoolean("bluetooth_switch", false)) {
            googlePlayRedirect = false;
            showConfirmDialog(DialogType.bluetoothdisable);
        }
    }

    /**
     * Stores loudness 0 and shows it, so the stored value and the summary agree.
     */
    private void resetLoudnessLevel() {
        SettingsUtil.writeIntPref(this.context, "loudness_level", 0);
        updatePreferenceSummary("loudness_level", String.valueOf(0));
    }

    /**
     * Selects preset 0 and stores loudness 0 before reading the loudness back for the summary, so
     * the summary shows the freshly saved level. It applies the first preset last.
     */
    private void resetToDefaultLoudness()
    {
        this.presetManager.selectPreset(0, false);
        // Source code 4 is the one rendered as Voice Call, and it needs the voice call checker
        // enabled.
        if (SettingsUtil.getAudioSource(this.context) == 4) {
            SettingsUtil.enableVoiceCallChecker(this.context);
        }
        this.presetManager.saveLoudnessLevel(0, false);
        updatePreferenceSummary("loudness_level", String.valueOf(SettingsUtil.getLoudnessLevel(this.context)));
        this.presetManager.applyFirstPreset(false);
    }

    /**
     * Index 0 shows the default label; any other index shows the configuration word plus the
     * index, for example 3 gives "<configuration> 3".
     */
    private void updatePresetsSummary()
    {
        int i = this.presetManager.getSelectedIndex();
        if (i == 0)
        {
            updatePreferenceSummary("presets_list", this.resources.getString(R.string.default_word));
            return;
        }
        Object[] arrayOfObject = new Object[2];
        arrayOfObject[0] = this.resources.getString(R.string.configuration);
        arrayOfObject[1] = Integer.valueOf(i);
        updatePreferenceSummary("presets_list", String.format("%s %d", arrayOfObject));
    }

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user must pick yes, which goes
     * to ResetSettingsClickListener, or cancel, which goes to NoOpClickListener.
     */
    protected void confirmPresetsDisable()
    {
        this.dialogBuilder = new AlertDialog.Builder(getActivity());
        this.dialogMessage = this.resources.getString(R.string.are_you_sure_turn_off_predefined_configurations);
        this.dialogBuilder.setMessage(this.dialogMessage).setCancelable(false).setPositiveButton(this.resources.getString(R.string.yes), new ResetSettingsClickListener(this)).setNegativeButton(this.resources.getString(R.string.cancel), new NoOpClickListener(this));

        this.dialogBuilder.create().show();
    }

    /**
     * googlePlayRedirect is set to true before dispatch, and a handler may clear it to refuse the
     * change. Under the Android preference contract, returning true lets the preference save the
     * new value, and returning false discards it.
     */
    @Override
    public boolean onPreferenceChange(Preference paramPreference, Object paramObject)
    {
        super.onPreferenceChange(paramPreference, paramObject);
        this.googlePlayRedirect = true;
        if (this.lastKey.equals("file_type")) {
            onFileTypeChanged(paramObject);
        } else if (this.lastKey.equals("audio_source_view")) {
            onAudioSourceChanged(paramObject);
        } else if (this.lastKey.equals("automatic_configuration_switch")) {
            onAutomaticConfigChanged(paramObject);
        } else if (this.lastKey.equals("audio_method_view")) {
            onAudioMethodChanged(paramObject);
        } else if (this.lastKey.equals("presets_list")) {
            onPresetSelected(paramObject);
        } else if (this.lastKey.equals("bluetooth_switch")) {
            onBluetoothSwitchChanged();
        }
        return this.googlePlayRedirect;
    }

    /**
     * Only three keys have click behavior; returning false leaves the preference's own click
     * handling in effect.
     */
    @Override
    public boolean onPreferenceClick(Preference paramPreference)
    {
        super.onPreferenceClick(paramPreference);
        if (this.lastKey.equals("loudness_level"))
        {
            LoudnessDialogFragment localLoudnessDialogFragment = new LoudnessDialogFragment();
            localLoudnessDialogFragment.setPreferenceManager(this.preferenceManager);
            localLoudnessDialogFragment.show(getFragmentManager(), this.lastKey);
        } else if (this.lastKey.equals("boostvolume")) {
            // For a two-state preference the toggled value has already been saved when the click
            // listener runs, so prefs holds the new boost setting here.
            AppConfig.setBoostVolume(getActivity(), this.prefs.getBoolean("boostvolume", false));
        } else if (this.lastKey.equals("delayed_recording")) {
            showRecordingDelayDialog(getActivity());
        }
        return false;
    }

    /**
     * On every resume, the file type list and the locked or unlocked state of the rows are rebuilt
     * from the automatic configuration switch, so changes made elsewhere show up.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        boolean bool1 = SettingsUtil.readBooleanPref(getActivity(), "automatic_configuration_switch", false);
        applyLoudnessPreset(bool1);
        boolean bool2 = this.prefs.getBoolean("automatic_configuration_switch", false);
        setAutomaticConfigEnabled(bool2);
    }


    /**
     * i is the stored method, k the chosen one and m the stored source choice. With source 0, a
     * non-default method resets loudness when it differs and resets delays when leaving method 0,
     * and choosing method 0 restores the default preset. With a specific source, loudness is reset
     * on any real change or on choosing 0.
     */
    private void onAudioMethodChanged(Object paramObject) {
        int i = Integer.parseInt(SettingsUtil.readStringPref(this.context, "audio_method_view", String.valueOf(0)));
        int k = Integer.parseInt(paramObject.toString());
        int m = Integer.parseInt(SettingsUtil.readStringPref(this.context, "audio_source_view", String.valueOf(0)));
        AudioPreset localAudioPreset = this.presetManager.buildDevicePreset();
        if (m == 0) {
            if (k != 0) {
                if (k != i) {
                    resetLoudnessLevel();
                }
                if (i == 0) {
                    this.presetManager.resetDelays();
                }
            } else {
                resetToDefaultLoudness();
            }
        } else if ((k != i) || (k == 0)) {
            resetLoudnessLevel();
        }
        // 0 means "default": use the method of the device preset
        int j;
        // For example k 0 with device preset method 2 stores "2" in audio_method, filters the file
        // list for method 2 (3GP dropped on SDK 16 and later) and still shows the default label,
        // because the summary uses k.
        if (k != 0) j = k;
        else {
            j = localAudioPreset.getMethod();
        }
        SettingsUtil.writeStringPref(this.context, "audio_method", String.valueOf(j));
        updateFileTypeEntries(false, j);
        updateAudioMethodSummary(k);
    }


    /**
     * Applies preset i: it selects the preset, saves its loudness, applies it and stores its
     * source under audio_source_presets. Then it adapts the file type to the presets method. The
     * loudness summary shows the preset's getFormat value, the same value
     * setAutomaticConfigEnabled uses as the loudness fallback.
     */
    private void onPresetSelected(Object paramObject)
    {
        if (this.presetManager != null)
        {
            int i = Integer.parseInt(paramObject.toString());
            if (i == 0) {
                SettingsUtil.enableVoiceCallChecker(this.context);
            }
            this.presetManager.selectPreset(i, true);
            this.presetManager.saveLoudnessLevel(i, true);
            updatePreferenceSummary("loudness_level", String.valueOf(this.presetManager.getPreset(i).getFormat()));
            this.presetManager.applyPresetAt(i, true);
            AudioPreset localAudioPreset = this.presetManager.getPreset(i);
            SettingsUtil.writeStringPref(getActivity(), "audio_source_presets", String.valueOf(localAudioPreset.getSource()));
            updatePresetsSummary();
            int j = Integer.parseInt(SettingsUtil.readStringPref(getActivity(), "audio_method_presets", String.valueOf(1)));
            // Below API 16, method 1 restores the saved manual format with WAV turned into AMR
            // (saved 2 gives 1, saved 3 stays 3), and any other method forces WAV. On newer
            // systems only the list is filtered.
            if (SettingsUtil.isSdkBelow(16))
            {
                if (j == 1)
                {
                    int k = SettingsUtil.readIntPref(getActivity(), "old_sdk_manual_audio_foramt", SettingsUtil.getDefaultFileTypeCode());
                    int m;
                    if (k == 2) {
                        m = 1;
                    }
                    else {
                        m = k;
                    }
                    setFileType(m);
                }
                else
                {
                    setFileType(2);
                }
            }
            else {
                updateFileTypeEntries(true, j);
            }

        }
    }

    /**
     * Below API 16 the file type decides the method: WAV (2) selects method 2 and every other type
     * method 1. The summary is refreshed on all versions.
     */
    private void onFileTypeChanged(Object paramObject) {
        if (SettingsUtil.isSdkBelow(16)) {
            int i = Integer.valueOf(paramObject.toString()).intValue();
            String s = String.valueOf(1);
            if (i == 2) {
                s = String.valueOf(2);
            }
            SettingsUtil.writeStringPref(this.context, "audio_method", s);
        }
        updatePreferenceSummary(this.lastKey, paramObject.toString());
    }

    /**
     * Resolves the method that applies under the given automatic or manual mode and filters the
     * file type list for it.
     */
    void applyLoudnessPreset(boolean paramBoolean) {
        int i = SettingsUtil.getAudioMethodByPreset(getActivity(), paramBoolean);
        updateFileTypeEntries(paramBoolean, i);
    }


    /**
     * Starts again from the full resource arrays on each call, so removals from earlier calls do
     * not pile up. Method 1 in automatic mode drops WAV and, if WAV was selected under presets
     * method 1, switches to AAC below API 18 or MP4 from API 18. Any other method drops 3GP on SDK
     * 16 and later. Method 1 in manual mode leaves the list whole.
     */
    private void updateFileTypeEntries(boolean paramBoolean, int paramInt) {
        ListPreference localListPreference = (ListPreference)this.preferenceManager.findPreference("file_type");
        ArrayList localArrayList1 = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.FileTypeModes)));
        ArrayList localArrayList2 = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.FileTypeModeValues)));
        if (paramInt == 1) {
            if (paramBoolean)
            {
                // Labels and values are removed by matching text, so the label array must contain
                // "WAV" and "3GP" exactly, paired with the values "2" and "0".
                removeListItem(localArrayList1, "WAV");
                removeListItem(localArrayList2, String.valueOf(2));
                int i = Integer.parseInt(SettingsUtil.readStringPref(getActivity(), "audio_method_presets", String.valueOf(1)));

                if (SettingsUtil.isSdkBelow(18)) {
                    String str3 = SettingsUtil.readStringPref(getActivity(), "file_type", SettingsUtil.getDefaultFileType());
                    if ((i == 1) && (Integer.parseInt(str3) == 2)) {
                        setFileType(3);
                    }
                } else {
                    String str2 = SettingsUtil.readStringPref(getActivity(), "file_type", SettingsUtil.getDefaultFileType());
                    if ((i == 1) && (Integer.parseInt(str2) == 2)) {
                        setFileType(4);
                    }
                }
            }
        } else if (DeviceInfo.getSdkVersion() >= 16) {
            removeListItem(localArrayList1, "3GP");
            removeListItem(localArrayList2, String.valueOf(0));
            // When 3GP (0) was the chosen type and has just been removed, the choice is moved to
            // the default file type so the list value stays one of the remaining entries.
            if (Integer.parseInt(localListPreference.getValue()) == 0) {
                String str1 = SettingsUtil.getDefaultFileType();
                setPreferenceValue("file_type",str1);
            }
        }
        // Entries and values shrink in step, so one size fits both arrays.
        int m = localArrayList1.size();
        localListPreference.setEntries((CharSequence[])localArrayList1.toArray(new CharSequence[m]));
        localListPreference.setEntryValues((CharSequence[])localArrayList2.toArray(new CharSequence[m]));
    }

    /**
     * Below API 16 this does the same as onPresetSelected: method 1 restores the saved manual type
     * with WAV turned into AMR, and any other method forces WAV. On newer systems, j flags method
     * 1 with WAV selected and k flags method 2 with 3GP selected.
     */
    private void applyFileTypeForMethod(int paramInt) {
        if (SettingsUtil.isSdkBelow(16)) {
            if (paramInt == 1) {
                int j = SettingsUtil.readIntPref(getActivity(), "old_sdk_manual_audio_foramt", SettingsUtil.getDefaultFileTypeCode());
                int k = j;

                if (j == 2) {
                    k = 1;
                }
                setFileType(k);
            } else {
                setFileType(2);
            }
        } else {
            int i = Integer.parseInt(SettingsUtil.readStringPref(getActivity(), "file_type", SettingsUtil.getDefaultFileType()));
            int j = 0;
            if (paramInt == 1)
            {
                int m = 0;
                if (i == 2) {
                    m = 1;
                }
                j = 0;
                if (m != 0) {
                    j = m;
                }
            }
            int k = 0;
            if (paramInt == 2)
            {
                int n = 0;
                if (i == 0) {
                    n = 1;
                }
                k = 0;
                if (n != 0) {
                    k = n;
                }
            }
            // j moves WAV to AAC below API 18 or to MP4 from API 18; k moves 3GP to AMR. For
            // example, method 2 on SDK 21 with file type 0 calls setFileType(1).
            if (SettingsUtil.isSdkBelow(18)) {
                if (j != 0) {
                    setFileType(3);
                } else if (k != 0) {
                    setFileType(1);
                }
            } else if (j != 0) {
                setFileType(4);
            } else if (k != 0) {
                setFileType(1);
            }
        }
    }

    /**
     * The true branch hands control to presets: it enables the preset list, disables manual source
     * and method, and locks file type below API 16. Source code -1 shows the automatic label, and
     * loudness comes from loudness_level_presets, falling back to the current preset's getFormat.
     */
    void setAutomaticConfigEnabled(boolean paramBoolean)
    {
        if (paramBoolean)
        {
            this.preferenceScreen2.findPreference("presets_list").setEnabled(true);
            this.audioSourcePreference.setEnabled(false);
            if (this.audioMethodPreference != null) {
                this.audioMethodPreference.setEnabled(false);
            }

            if (SettingsUtil.isSdkBelow(16)) {
                this.preferenceScreen2.findPreference("file_type").setEnabled(false);
            }
            updatePreferenceSummary("audio_source_view", String.valueOf(-1));
            updatePreferenceSummary("audio_method_view", this.resources.getString(R.string.automatic));
            AudioPreset localAudioPreset = this.presetManager.getCurrentPreset(this.preferenceManager);
            updatePreferenceSummary("loudness_level", String.format("%d", new Object[]{Integer.valueOf(SettingsUtil.readIntPref(getActivity(), "loudness_level_presets", localAudioPreset.getFormat()))}));
            updatePresetsSummary();
        }
        else
        {
            // The false branch reverses this. With a specific source chosen, it shows the stored
            // effective audio_source and puts that value into the list. With source 0 it shows the
            // default label.
            this.preferenceScreen2.findPreference("presets_list").setEnabled(false);
            if (this.audioSourcePreference != null) {
                this.audioSourcePreference.setEnabled(true);
            }
            if (this.audioMethodPreference != null) {
                this.audioMethodPreference.setEnabled(true);
            }


            String str;
            ListPreference localListPreference;
            if (Integer.parseInt(SettingsUtil.readStringPref(this.context, "audio_source_view", String.valueOf(0))) == 0)
            {
                updatePreferenceSummary("audio_source_view", String.valueOf(0));
            }
            else
            {
                str = SettingsUtil.readStringPref(this.context, "audio_source", SettingsUtil.getDefaultAudioSourceString());
                updatePreferenceSummary("audio_source_view", str);
                localListPreference = this.audioSourcePreference;
                if (localListPreference != null) {
                    localListPreference.setValue(str);
                }
            }
            int i = Integer.parseInt(this.prefs.getString("audio_method_view", String.valueOf(0)));
            updateAudioMethodSummary(i);
            updatePreferenceSummary("presets_list", this.resources.getString(R.string.configurations_summary));
            if (SettingsUtil.isSdkBelow(16)) {
                this.preferenceScreen2.findPreference("file_type").setEnabled(true);
            }
        }
    }

    /**
     * Removes matching items in place, so the caller's list itself is changed.
     */
    private void removeListItem(ArrayList<CharSequence> paramArrayList, String paramString) {
        for (int i = 0; i < paramArrayList.size(); i++) {
            if (paramArrayList.get(i).equals(paramString)) {
                paramArrayList.remove(i);
            }
        }
    }

    /**
     * Setting the ListPreference value also stores it, and the summary is refreshed to match, for
     * example 4 shows MP4.
     */
    private void setFileType(int paramInt) {
        String s = String.valueOf(paramInt);
        this.fileTypePreference.setValue(s);
        updatePreferenceSummary("file_type", s);
    }

    /**
     * Works in two steps: the key picks a category, and the category decides how the value is
     * rendered. Unknown keys and keys whose preference is absent, such as rows removed below API
     * 16, change nothing. File type and source values must be numeric text, or parsing throws.
     */
    protected void updatePreferenceSummary(String paramString1, String paramString2) {
        Preference preference = this.preferenceManager.findPreference(paramString1);
        if (preference == null) {
            return;
        }
        int i = -1;
        switch (paramString1) {
            case "audio_source_view":
                i = 1;
                break;
            case "file_type":
                i = 0;
                break;
            case "loudness_level":
                i = 4;
                break;
            case "presets_list":
                i = 2;
                break;
            case "audio_method_view":
                i = 3;
                break;
            default:
                break;
        }
        switch (i) {
            case 0:
                // file type codes
                switch (Integer.valueOf(paramString2).intValue()) {
                    case 0:
                        preference.setSummary("3GP");
                        break;
                    case 1:
                        preference.setSummary("AMR");
                        break;
                    case 2:
                        preference.setSummary("WAV");
                        break;
                    case 3:
                        preference.setSummary("AAC");
                        break;
                    case 4:
                        preference.setSummary("MP4");
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // audio source codes, -1 stands for automatic configuration
                preference.setSummary(paramString2);
                switch (Integer.valueOf(paramString2).intValue()) {
                    case -1:
                        preference.setSummary(this.resources.getString(R.string.automatic));
                        break;
                    case 0:
                        preference.setSummary(this.resources.getString(R.string.default_word));
                        break;
                    case 1:
                        preference.setSummary("Mic");
                        break;
                    case 2:
                        preference.setSummary("Voice Uplink");
                        break;
                    case 3:
                        preference.setSummary("Voice Downlink");
                        break;
                    case 4:
                        preference.setSummary("Voice Call");
                        break;
                    case 5:
                        preference.setSummary("Camcorder");
                        break;
                    case 6:
                        preference.setSummary("Voice Recognition");
                        break;
                    case 7:
                        preference.setSummary("Voice Communication");
                        break;
                    default:
                        break;
                }
                break;
            // Presets, method and loudness summaries receive already formatted text and show it
            // unchanged.
            case 2:
            case 3:
            case 4:
                preference.setSummary(paramString2);
                break;
            default:
                break;
        }
    }

    /**
     * The key must belong to a ListPreference, or the cast fails; the summary is refreshed after
     * the value is set.
     */
    private void setPreferenceValue(String paramString1, String paramString2)
    {
        ((ListPreference)this.preferenceScreen.findPreference(paramString1)).setValue(paramString2);
        updatePreferenceSummary(paramString1, paramString2);
    }

    /**
     * paramInt1 is a delay in milliseconds and paramInt2 selects slot 0 or slot 1. The bar moves
     * in 500 ms steps, so 2500 ms gives progress 5 and the text "2.5" plus the seconds word. The
     * delay is then stored for that slot.
     */
    final void setSeekBarProgress(View paramView, int paramInt1, int paramInt2)
    {
        int i = getSeekBarId(paramInt2);
        int j = getTextViewId(paramInt2);
        int k = paramInt1 / 500;
        ((SeekBar)paramView.findViewById(i)).setProgress(k);
        TextView localTextView = (TextView)paramView.findViewById(j);
        Object[] arrayOfObject = new Object[1];
        arrayOfObject[0] = Float.valueOf(paramInt1 / 1000.0F);
        localTextView.setText(String.format("%s %s",
                new Object[] { String.format("%.1f", arrayOfObject), getString(R.string.sec) }));
        SettingsUtil.setDelayCall(this.context, paramInt2, paramInt1);
    }

    private void showRecordingDelayDialog(Context paramContext)
    {
        // Builds one view with two delay bars, themed with a wrapper below API 11, and fills slot
        // 0 and slot 1 from the stored delays.
        LayoutInflater localLayoutInflater = (LayoutInflater)getActivity().getSystemService("layout_inflater");

        View localView = null;

        if (DeviceInfo.getSdkVersion() >= 11)
        {
            localView = localLayoutInflater.inflate(R.layout.my_seekbar, (ViewGroup)getActivity().findViewById(R.id.my_seekbar_id));
        }
        else
        {
            ContextThemeWrapper localContextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AlertDialogGingerbread);
            localView = View.inflate(localContextThemeWrapper, R.layout.my_seekbar, null);
        }
        int i = SettingsUtil.getDelayCall(this.context, 0);
        int j = SettingsUtil.getDelayCall(this.context, 1);
        initSeekBar(localView, i, 0);
        initSeekBar(localView, j, 1);

        // Both buttons are created without listeners; the show listener receives the dialog and
        // the view so it can work with them once the dialog is shown.
        AlertDialog localAlertDialog = new AlertDialog.Builder(getActivity()).setView(localView).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.reset, null).create();
        localAlertDialog.setOnShowListener(new DialogShowListener(this, localAlertDialog, localView));
        localAlertDialog.show();
    }

    /**
     * Gives the same display as setSeekBarProgress but stores nothing, and it attaches a
     * DurationSeekListener that is given the slot and the starting delay.
     */
    final void initSeekBar(View paramView, int paramInt1, int paramInt2)
    {
        int i = getSeekBarId(paramInt2);
        int j = getTextViewId(paramInt2);
        int k = paramInt1 / 500;
        SeekBar localSeekBar = (SeekBar)paramView.findViewById(i);
        localSeekBar.setProgress(k);
        TextView localTextView = (TextView)paramView.findViewById(j);
        Object[] arrayOfObject = new Object[1];
        arrayOfObject[0] = Float.valueOf(paramInt1 / 1000.0F);
        localTextView.setText(String.format("%s %s",
                new Object[] { String.format("%.1f", arrayOfObject), getString(R.string.sec) }));
        localSeekBar.setOnSeekBarChangeListener(new DurationSeekListener(this, localTextView, paramInt2, paramView, paramInt1));
    }

    /**
     * A non-cancelable question about delayed recording: yes goes to ApplyClickListener with the
     * view and two of the values, and cancel goes to ValueClickListener with the other arguments.
     */
    protected void confirmDelayedRecording(View paramView, int paramInt1, int paramInt2, int paramInt3)
    {
        this.dialogBuilder = new AlertDialog.Builder(getActivity());
        this.dialogMessage = this.resources.getString(R.string.are_you_sure_delayed_recording);
        this.dialogBuilder.setMessage(this.dialogMessage).setCancelable(false).setPositiveButton(this.resources.getString(R.string.yes), new ApplyClickListener(this, paramView, paramInt2, paramInt1)).setNegativeButton(this.resources.getString(R.string.cancel), new ValueClickListener(this, paramInt1, paramInt3, paramView));

        this.dialogBuilder.create().show();
    }

    /**
     * Only bluetoothdisable sets a message; any other type reuses whatever dialogMessage already
     * holds.
     */
    protected void showConfirmDialog(DialogType paramDialogType){
        this.dialogBuilder = new AlertDialog.Builder(getActivity());
        switch(paramDialogType){
            case bluetoothdisable:{
                this.dialogMessage = this.resources.getString(R.string.are_you_sure_turn_off_bluetooth_disable);
                break;
            }
            default:
                break;
        }
        this.dialogBuilder.setMessage(this.dialogMessage).setCancelable(false).setPositiveButton(this.resources.getString(R.string.yes), new BluetoothDialogClickListener(this, paramDialogType)).setNegativeButton(this.resources.getString(R.string.cancel), new CancelClickListener(this));

        this.dialogBuilder.create().show();
    }

    /**
     * Slot 0 uses the first bar and any other slot value the second; getTextViewId below follows
     * the same rule for the labels.
     */
    private int getSeekBarId(int paramInt) {
        int i = R.id.seekBar2;
        if (paramInt == 0) {
            i = R.id.seekBar1;
        }
        return i;
    }

    private int getTextViewId(int paramInt) {
        int i = R.id.textSec2;
        if (paramInt == 0) {
            i = R.id.textSec1;
        }
        return i;
    }

    /**
     * Static nested dialog that shows a single loudness bar. setPreferenceManager must be called
     * before show, because the field starts out null.
     */
    public static class LoudnessDialogFragment extends DialogFragment {
        PreferenceManager preferenceManager = null;

        @Override
        public Dialog onCreateDialog(Bundle paramBundle) {
            Dialog localDialog = super.onCreateDialog(paramBundle);
            // The feature must be requested before the dialog content is set, which is why it
            // happens here.
            localDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return localDialog;
        }

        @Override
        public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
            // The bar and the label start at the current loudness level, shown as a plain integer,
            // and SeekBarSummaryListener updates the label as the bar moves.
            View localView = paramLayoutInflater.inflate(R.layout.loudness_seekbar, paramViewGroup);
            initLoudnessSeekBar(localView, R.id.seekBarLoudness, R.id.textLoudnessLevel, SettingsUtil.getLoudnessLevel(getActivity()));
            return localView;
        }

        public void setPreferenceManager(PreferenceManager paramPreferenceManager) {
            this.preferenceManager = paramPreferenceManager;
        }

        /**
         * paramInt1 and paramInt2 are view ids for the bar and its label, and paramInt3 is used as
         * the bar progress and the displayed number.
         */
        private void initLoudnessSeekBar(View paramView, int paramInt1, int paramInt2, int paramInt3) {
            SeekBar seekBar = (SeekBar) paramView.findViewById(paramInt1);
            seekBar.setProgress(paramInt3);
            TextView localTextView = (TextView) paramView.findViewById(paramInt2);
            localTextView.setText(String.format("%d", paramInt3));
            seekBar.setOnSeekBarChangeListener(new SeekBarSummaryListener(this, localTextView));
        }
    }
}
