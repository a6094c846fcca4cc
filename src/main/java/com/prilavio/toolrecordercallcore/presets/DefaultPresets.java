/*
 * Singleton preset set that, after the base class adds the device-derived preset at index 0,
 * appends basic presets for the source/method pairs 4/1 and 1/1, then 1/2.
 */
package com.prilavio.toolrecordercallcore.presets;

import android.content.Context;

public class DefaultPresets extends AudioPresets {

    private DefaultPresets(Context context) {
        super(context);
    }

    /**
     * The instance field is shared by every AudioPresets subclass, so whichever getInstance runs
     * first decides the type that all later calls return.
     */
    public static AudioPresets getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultPresets(context);
        }
        return instance;
    }

    protected void addDefaultPresets() {
        /* Create some default presets for what we currently set */
        pm.addBasicPreset(4, 1);
        pm.addBasicPreset(1, 1);
    }

    protected void addExtraPresets() {
        pm.addBasicPreset(1, 2);
    }
}
