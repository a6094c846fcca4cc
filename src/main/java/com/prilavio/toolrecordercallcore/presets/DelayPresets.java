/*
 * Builds the same ordered list as ExtendedPresets: the device preset, then 4/1, 1/1 and 7/1, then
 * 1/2 and 7/2. It finally appends one preset with source 1, method 2, format 10 and the enabled
 * flag set.
 */
package com.prilavio.toolrecordercallcore.presets;

import android.content.Context;

public class DelayPresets extends AudioPresets {

    private DelayPresets(Context context) {
        super(context);
    }

    public static AudioPresets getInstance(Context context) {
        if (instance == null) {
            instance = new DelayPresets(context);
        }
        return instance;
    }

    private void addDelayPreset() {
        pm.addPreset(1, 2, 10, true);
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
     * Runs after super.initialize, so the flagged preset goes last; if it is the selected one,
     * getCurrentPreset resets the selection to index 0.
     */
    protected void initialize(PresetManager pm) {
        super.initialize(pm);
        addDelayPreset();
    }
}
