/*
 * Singleton preset set whose list holds the device preset from the base class at index 0. It is
 * followed by the basic source/method pairs 4/1, 1/1 and 7/1, then the extras 1/2 and 7/2, each
 * with format 0 and not enabled.
 */
package com.prilavio.toolrecordercallcore.presets;

import android.content.Context;

public class ExtendedPresets extends AudioPresets {

    private ExtendedPresets(Context context) {
        super(context);
    }

    public static AudioPresets getInstance(Context context) {
        if (instance == null) {
            instance = new ExtendedPresets(context);
        }
        return instance;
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
}
