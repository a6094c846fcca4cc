/*
 * Singleton preset set that builds the same base list as ExtendedPresets. Only when
 * settings.isAudioModeSet() is true, it then appends method-3 presets for sources 1 and 7,
 * followed by method-4 presets for the same sources.
 */
package com.prilavio.toolrecordercallcore.presets;

import android.content.Context;

public class LoudnessPresets extends AudioPresets {

    private LoudnessPresets(Context context) {
        super(context);
    }

    public static AudioPresets getInstance(Context context) {
        if (instance == null) {
            instance = new LoudnessPresets(context);
        }
        return instance;
    }

    private void addPresetsThree() {
        if (settings.isAudioModeSet()) {
            pm.addBasicPreset(1, 3);
            pm.addBasicPreset(7, 3);
        }
    }

    private void addPresetsFour() {
        if (settings.isAudioModeSet()) {
            pm.addBasicPreset(1, 4);
            pm.addBasicPreset(7, 4);
        }
    }

    @Override
    protected void addDefaultPresets() {
        pm.addBasicPreset(4, 1);
        pm.addBasicPreset(1, 1);
        pm.addBasicPreset(7, 1);
    }

    @Override
    protected void addExtraPresets() {
        pm.addBasicPreset(1, 2);
        pm.addBasicPreset(7, 2);
    }

    /**
     * Both optional groups test the same flag, so the list ends with either 6 entries (the device
     * preset plus five basics) or 10.
     */
    protected void initialize(PresetManager pm) {
        super.initialize(pm);
        addPresetsThree();
        addPresetsFour();
    }
}
