/*
 * Keeps an ordered in-memory list of audio presets and copies a chosen preset's values into string
 * and int preferences through SettingsUtil. The AudioPresets classes fill the list at start-up,
 * with the preset from buildDevicePreset at index 0. The selected index lives in the presets_list
 * preference. Many save and apply methods take an isPreset flag that chooses between the plain
 * keys and the keys ending in _presets. getCurrentPreset checks the stored index against the list
 * and falls back to preset 0 when the index is out of range or the entry is flagged enabled.
 */
package com.prilavio.toolrecordercallcore.presets;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;

import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.device.DeviceConditions;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

import java.util.ArrayList;

public class PresetManager {
    /**
     * Static, so each construction replaces the DeviceInfo seen by all instances;
     * buildDevicePreset reads the device model from it.
     */
    private static DeviceInfo store = null;
    private Context context = null; /* A context for calls */
    /**
     * Indices stored in presets_list and passed to the get and apply methods are positions in this
     * list, which only grows by appends.
     */
    private ArrayList<AudioPreset> presets = null; /* Preset list */
    private DeviceConditions settings = null;

    public PresetManager(Context context) {
        this.context = context;
        store = new DeviceInfo(context);
        settings = new DeviceConditions(store);
        presets = new ArrayList<AudioPreset>();
    }

    /**
     * Writes preset 0's source and method into both the plain and the _presets keys, and the
     * second call also stores 0 in presets_list. It then moves the on-screen list to its first
     * entry and returns preset 0; an empty list makes presets.get(0) throw.
     */
    private AudioPreset selectDefaultPreset(PreferenceManager prefMg) {
        useDefaultPreset(false);
        useDefaultPreset(true);
        ListPreference listPref = (ListPreference)prefMg.findPreference("presets_list");
        /*
         * Select the default (first) item if the current selection
         * is invalid
         */
        listPref.setValueIndex(0);
        SettingsUtil.enableVoiceCallChecker(context);
        return presets.get(0);
    }

    /**
     * Adds a preset with format 0 and the enabled flag cleared, so its delays are the 500/1000
     * field defaults.
     */
    public void addBasicPreset(int source, int method) {
        addPreset(source, method, 0, false);
    }

    /*
     * Select a saved preset from a list of them
     * and apply its recording values
     */
    public void selectPreset(int pos, boolean recordingSettings) {
        // Passes keepIndex as false, so pos is always written to presets_list when
        // recordingSettings is true.
        applyPreset(pos, recordingSettings, false);
    }

    /* How many presets are in the set? */
    public int getPresetCount() {
        return presets.size();
    }

    /* Fetch the current preset index */
    public int getSelectedIndex() {
        // The index is read as a string with default "0"; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        String idx = SettingsUtil.readStringPref(context, "presets_list", String.format("%d", 0));
        int value = Integer.valueOf(idx);
        // Only -1 is mapped to 0, so a value such as -2 is returned as is and makes
        // getCurrentPreset return null.
        if (value == -1) {
            value = 0; // Set a default if we got an invalid value
        }
        return value;
    }

    /**
     * The non-preset branch also stores "0" in audio_method_view, which isOverrideActive later
     * compares against 0.
     */
    private void saveAudioMethod(int method, boolean isPreset) {
        if (isPreset) {
            SettingsUtil.writeStringPref(context, "audio_method_presets", String.valueOf(method));
        } else {
            SettingsUtil.writeStringPref(context, "audio_method", String.valueOf(method));
            SettingsUtil.writeStringPref(context, "audio_method_view", String.valueOf(0));
        }
    }

    /**
     * Mirrors saveAudioMethod: the non-preset branch also resets audio_source_view to "0".
     */
    private void saveAudioSource(int source, boolean isPreset) {
        if (isPreset) {
            SettingsUtil.writeStringPref(context, "audio_source_presets", String.valueOf(source));
        } else {
            SettingsUtil.writeStringPref(context, "audio_source", String.valueOf(source));
            SettingsUtil.writeStringPref(context, "audio_source_view", String.valueOf(0));
        }
    }

    /**
     * Appends at the end, so the new preset's index equals getPresetCount() from before the call.
     */
    public void addPreset(int source, int method, int format, boolean enabled) {
        /* Add a new preset to our list */
        AudioPreset preset = new AudioPreset(source, method, format, enabled);
        presets.add(preset);
    }

    /**
     * The cast holds when the list was built by AudioPresets, whose first entry comes from
     * addDetailedPreset; an empty list makes the lookup throw.
     */
    public int getPrimaryGain() {
        /* Fetch the first preset */
        GainAudioPreset preset = (GainAudioPreset)getPreset(0);
        return (preset != null) ? preset.getGain() : 0;
    }

    /**
     * The five-argument AudioPreset constructor leaves the enabled flag false and keeps the given
     * delays, which getDelay reports only when method is not 1.
     */
    public void addDelayedPreset(int source, int method, int delIn, int delOut) {
        AudioPreset preset = new AudioPreset(source, method, 0, delIn, delOut);
        presets.add(preset);
    }

    /**
     * The only adder that creates a GainAudioPreset, the type getPrimaryGain and isOverrideActive
     * cast index 0 to.
     */
    public void addDetailedPreset(int source, int method, int format, int gain,
                                  int delIn, int delOut) {
        GainAudioPreset preset;
        preset = new GainAudioPreset(source, method, format, gain, delIn, delOut);
        presets.add(preset);
    }

    public boolean isPresetEnabled(int index) {
        AudioPreset raw = getPreset(index);
        return (raw != null) ? raw.isEnabled() : false;
    }

    /**
     * Uses the preset's format code as the level and writes it to the chosen key and to
     * low-level-recording-gain-decibels; for basic presets that value is 0.
     */
    public void saveLoudnessLevel(int index, boolean isPreset) {
        int level = presets.get(index).getFormat();
        if (isPreset) {
            SettingsUtil.writeIntPref(context, "loudness_level_presets", level);
        } else {
            SettingsUtil.writeIntPref(context, "loudness_level", level);
        }
        SettingsUtil.writeIntPref(context, "low-level-recording-gain-decibels", level);
    }

    /**
     * Stores a given gain as the loudness level, in the same keys as saveLoudnessLevel.
     */
    public void applyPresetSettings(int level, boolean isPreset) {
        if (isPreset) {
            SettingsUtil.writeIntPref(context, "loudness_level_presets", level);
        } else {
            SettingsUtil.writeIntPref(context, "loudness_level", level);
        }
        SettingsUtil.writeIntPref(context, "low-level-recording-gain-decibels", level);
    }

    /**
     * The index must lie between 0 and getPresetCount() - 1, or ArrayList.get throws.
     */
    public AudioPreset getPreset(int index) {
        if (presets != null) {
            AudioPreset raw = presets.get(index);
            return raw;
        }
        return null;
    }

    /**
     * Every call first writes preset 0's source and method to the plain keys, whatever index is
     * selected. Example with six presets: a stored 6 gives 6 + 1 > 6, so the default is
     * reselected, while a stored 5 is returned unless that entry is flagged enabled.
     */
    public AudioPreset getCurrentPreset(PreferenceManager prefManager) {
        useDefaultPreset(false);

        int pos = getSelectedIndex();
        if (pos < 0) {
            return null;
        }

        /*
         * If the number of presets is less than what
         * we are trying to select, need to reinitialize
         * the default selection.
         */
        if ((pos + 1) > presets.size()) {
            return selectDefaultPreset(prefManager);
        }

        /* If the selected preset is flagged, reset */
        if (presets.get(pos).isEnabled()) {
            return selectDefaultPreset(prefManager);
        }
        return (pos >= 0) ? presets.get(pos) : null;
    }

    /**
     * Picks source, method, format, gain and delays from the SDK level and DeviceConditions flags.
     * Within a case, each if block breaks when it matches, so their order sets their priority. The
     * result is returned without being added to the list.
     */
    public GainAudioPreset buildDevicePreset() {
        int source = 0;
        int method = 0;
        int format = 0;
        int gain = 0;
        int delayIn = 0;
        int delayOut = 0;

        int sdkVersion = DeviceInfo.getSdkVersion();

        switch (sdkVersion) {
        case 23: {
            // Highest priority for SDK 23; both flags must be set.
            if (settings.isOntoLaunchFlagged() && settings.isGurntyModeSet()) {
                source = 7;
                method = 2;
                format = 10;
                gain = 0;
                delayIn = 500;
                delayOut = 1000;
                break;
            }

            // isConnectionDeviceLaunchOrMethod appears on both sides of the &&, so that flag alone
            // satisfies the whole condition.
            if ((settings.isDpbzConnectionSet() ||
                 settings.isConnectionDeviceLaunchOrMethod()) &&
                (settings.isNtoDeviceLaunched() ||
                 settings.isFbalLaunched() ||
                 settings.isConnectionDeviceLaunched() ||
                 settings.isConnectionDeviceLaunchOrMethod())) {
                source = 7;
                method = 3;
                format = 0;
                gain = 6;
                delayIn = 500;
                delayOut = 1000;
                break;
            }

            // Unless isDpbzConnectionSet and isKvnbConnectionDevice both hold, the result is
            // source 4, method 1, with gain 6 if any listed flag is set and 0 otherwise. With both
            // set, it is source 1, method 3, gain 6.
            if (!(settings.isDpbzConnectionSet() &&
                  settings.isKvnbConnectionDevice())) {
                if (settings.isOntoDeviceLaunchedByType() ||
                    settings.isConnectionMethodSet() ||
                    settings.isNtoModeSet() ||
                    (settings.isNtoDeviceLaunched() &&
                     settings.isAudioModeHeld()) ||
                    settings.isDpbzConnectionSet()) {
                    source = 4;
                    method = 1;
                    format = 0;
                    gain = 6;
                    delayIn = 500;
                    delayOut = 1000;
                } else {
                    source = 4;
                    method = 1;
                    format = 0;
                    gain = 0;
                    delayIn = 500;
                    delayOut = 1000;
                }
            } else {
                source = 1;
                method = 3;
                format = 0;
                gain = 6;
                delayIn = 500;
                delayOut = 1000;
            }
            break;
        }
        case 24:
        case 25:
        case 26:
        case 27: {
            String m = store.getModel();
            // Only SDK 26 and 27 can take this branch, and the model must contain one of the two
            // substrings built by SettingsUtil.rot13Prefix.
            if (sdkVersion >= 26 &&
                settings.isNtoDeviceLaunched() &&
                (m.contains(SettingsUtil.rot13Prefix("FZ-T960St_AUDIO_MODE", 8)) ||
                 m.contains(SettingsUtil.rot13Prefix("FZ-T965St_AUDIO_MODE", 8)))) {
                source = 7;
                method = 4;
                format = 0;
                gain = 0;
                delayIn = 500;
                delayOut = 1000;
                break;
            }

            // Entered when isNtoDeviceLaunched is false and isDpbzConnectionSet and isFbalLaunched
            // are not both true; every path inside ends with source 4, method 1.
            if ((!settings.isDpbzConnectionSet() ||
                 !settings.isFbalLaunched()) &&
                !settings.isNtoDeviceLaunched()) {
                if (settings.isOntoDeviceLaunched()) {
                    // Gain 6 only on SDK 27 with launch support; for example, SDK 26 gets gain 3.
                    if (!settings.isOntoDeviceLaunchSupported() ||
                        sdkVersion != 27) {
                        source = 4;
                        method = 1;
                        format = 0;
                        gain = 3;
                        delayIn = 500;
                        delayOut = 1000;
                        break;
                    }
                    source = 4;
                    method = 1;
                    format = 0;
                    gain = 6;
                    delayIn = 500;
                    delayOut = 1000;
                    break;
                }
                // On SDK 25 without isOntoLaunchTyped the delays become 2000 and 3000. Because
                // method is 1, getDelay still reports 500 and 1000, while getDelayIn returns 2000.
                if (sdkVersion == 25) {
                    if (!settings.isOntoLaunchTyped()) {
                        source = 4;
                        method = 1;
                        format = 0;
                        gain = 6;
                        delayIn = 2000;
                        delayOut = 3000;
                        break;
                    } else {
                        source = 4;
                        method = 1;
                        format = 0;
                        gain = 6;
                        delayIn = 500;
                        delayOut = 1000;
                        break;
                    }
                }

                source = 4;
                method = 1;
                format = 0;
                gain = 6;
                delayIn = 500;
                delayOut = 1000;
                break;
            }

            // Remaining SDK 24 to 27 devices get source 7, method 3, gain 0. SDK 25 with
            // isDpbzConnectionSet and either launch flag gets delays of 2000/3000, all others
            // 500/1000 below.
            if (settings.isDpbzConnectionSet() &&
                (settings.isNtoDeviceLaunched() ||
                 settings.isFbalLaunched()) &&
                sdkVersion == 25) {
                source = 7;
                method = 3;
                format = 0;
                gain = 0;
                delayIn = 2000;
                delayOut = 3000;
                break;
            }

            source = 7;
            method = 3;
            format = 0;
            gain = 0;
            delayIn = 500;
            delayOut = 1000;
            break;
        }
        default: {
            /* Depending on version, select a preset */
            source = (sdkVersion > 13) ? 4 : 1;
            method = 1;
            if (sdkVersion >= 28) {
                gain = 4;
                format = 0;
                if (settings.isNtoDeviceLaunched() ||
                    settings.isKvnbConnectionDevice()) {
                    gain = 6;
                }
                delayIn = 500;
                delayOut = 1000;
            } else {
                gain = 0;
                format = 0;
                delayIn = 500;
                delayOut = 1000;
            }
            break;
        }

        }
        /*
         * Unsaved detailed preset,
         * this is set as a default here
         */
        GainAudioPreset preset = new GainAudioPreset(source, method,
                                                     format, gain,
                                                     delayIn, delayOut);
        return preset;
    }

    /**
     * Writes source, then method, and on SDK below 16 also sets file_type to 2 for method 2 and to
     * 1 for any other method; format and delays are not written here.
     */
    private void applyPresetSettings(AudioPreset preset, boolean isPreset) {
        int method = preset.getMethod();
        int source = preset.getSource();
        saveAudioSource(source, isPreset);
        saveAudioMethod(method, isPreset);
        if (SettingsUtil.isSdkBelow(16)) {
            if (method == 2) {
                SettingsUtil.writeStringPref(context, "file_type", String.valueOf(2));
            } else {
                SettingsUtil.writeStringPref(context, "file_type", String.valueOf(1));
            }
        }
    }

    /**
     * audio_method_view defaults to "1", so the plain-key test fails until a non-preset save has
     * stored "0"; a non-numeric value makes parseInt throw.
     */
    public boolean isOverrideActive(boolean isPreset, int pos) {
        String view = SettingsUtil.readStringPref(context, "audio_method_view", String.valueOf(1));
        int vM = Integer.parseInt(view);
        // True only when audio mode is set, the selection points at preset 0 (view 0 for plain
        // keys, pos 0 for presets) and preset 0 has a non-zero gain.
        if (settings.isAudioModeSet()) {
            if ((!isPreset && vM == 0) ||
                (isPreset && pos == 0)) {
                GainAudioPreset preset = (GainAudioPreset)getPreset(0);
                if (preset != null) {
                    return (preset.getGain() != 0);
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * isRecording is passed as the isPreset flag, so true writes the _presets delay keys; only
     * delays are written, not source or method.
     */
    public void applyFirstPreset(boolean isRecording) {
        applyPresetAt(0, isRecording);
    }

    /**
     * Writes 500 and 1000, the same values getDelay returns for method 1, to the plain keys only.
     */
    public void resetDelays() {
        /* Uses the defaults */
        saveDelays(false, 500, 1000);
    }

    /**
     * Delays come from getDelay, so any method-1 preset saves 500 and 1000 whatever its stored
     * fields hold.
     */
    public void applyPresetAt(int index, boolean isPreset) {
        AudioPreset preset = presets.get(index);
        int delIn = preset.getDelay(0);
        int delOut = preset.getDelay(1);
        saveDelays(isPreset, delIn, delOut);
    }

    /**
     * An index at or past the end skips the settings but, with isPreset true and keepIndex false,
     * is still stored in presets_list; getCurrentPreset then finds it out of range and falls back
     * to preset 0.
     */
    public void applyPreset(int index, boolean isPreset, boolean keepIndex) {
        if (index < presets.size()) {
            AudioPreset preset = presets.get(index);
            applyPresetSettings(preset, isPreset);
        }
        if (isPreset) {
            if (!keepIndex) {
                SettingsUtil.writeStringPref(context, "presets_list", String.format("%d",
                                                                                      index));
            }
        }
    }

    /**
     * Applies preset 0's source and method, and when isPreset is true also stores 0 as the
     * selected index.
     */
    public void useDefaultPreset(boolean isPreset) {
        selectPreset(0, isPreset);
    }

    /**
     * Each delay goes to a _default key and to its live key with the same value.
     */
    private void saveDelays(boolean isPreset, int delIn, int delOut) {
        if (isPreset) {
            SettingsUtil.writeIntPref(context, "delay_call_in_default_presets", delIn);
            SettingsUtil.writeIntPref(context, "delay_call_in_presets", delIn);
            SettingsUtil.writeIntPref(context, "delay_call_out_default_presets", delOut);
            SettingsUtil.writeIntPref(context, "delay_call_out_presets", delOut);
        } else {
            SettingsUtil.writeIntPref(context, "delay_call_in_default", delIn);
            SettingsUtil.writeIntPref(context, "delay_call_in", delIn);
            SettingsUtil.writeIntPref(context, "delay_call_out_default", delOut);
            SettingsUtil.writeIntPref(context, "delay_call_out", delOut);
        }
    }
}
