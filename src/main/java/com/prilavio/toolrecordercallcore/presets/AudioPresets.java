package com.prilavio.toolrecordercallcore.presets;

import android.content.Context;

import com.prilavio.toolrecordercallcore.device.DeviceConditions;
import com.prilavio.toolrecordercallcore.device.DeviceInfo;

/**
 * Base for the preset sets. The constructor calls the subclass hooks, and they fill one
 * PresetManager.
 */
public abstract class AudioPresets {
    protected Context context = null;
    protected PresetManager pm = null;
    protected DeviceInfo store = null;
    protected DeviceConditions settings = null;
    GainAudioPreset current = null;
    /**
     * One field is shared by every subclass, so whichever getInstance runs first decides the type
     * that all of them return.
     */
    protected static AudioPresets instance = null;

    /**
     * store, settings and pm must exist before initialize runs, because the subclass hooks read
     * settings and pm.
     */
    protected AudioPresets(Context context) {
        this.context = context;
        store = new DeviceInfo(context);
        settings = new DeviceConditions(store);
        pm = new PresetManager(context);
        initialize(pm);
    }

    /**
     * The device preset is added first, so it is always index 0. getPrimaryGain and
     * isOverrideActive cast that entry to GainAudioPreset.
     */
    protected void initialize(PresetManager pm) {
        /* Set up default preset based on specific device conditions */
        applyDevicePreset();

        /* Add some presets that are not device dependent */
        addDefaultPresets();

        /* Add some more standard presets to list */
        addExtraPresets();
    }

    public PresetManager getManager() {
        return pm;
    }

    protected void applyDevicePreset() {
        /* Set a preset based on device hardware or OS version */
        current = pm.buildDevicePreset();
        // The delays pass through getDelay. With method 1 the stored copy gets 500 and 1000
        // whatever was built, e.g. 2000/3000 is lost.
        pm.addDetailedPreset(current.getSource(), current.getMethod(),
                             current.getFormat(), current.getGain(),
                             current.getDelay(0), current.getDelay(1));
    }

    protected abstract void addDefaultPresets();
    protected abstract void addExtraPresets();
}
