/*
 * Like LoudnessPresets, except that the method-3 presets added when audio mode is set carry the
 * device preset's own delays. Those delays are read from the base class's current preset through
 * getDelayIn and getDelayOut. The method-4 presets keep the 500/1000 field defaults.
 */
package com.prilavio.toolrecordercallcore.presets;

import android.content.Context;

public class TimedPresets extends AudioPresets {

    private TimedPresets(Context context) {
        super(context);
    }

    public static AudioPresets getInstance(Context context) {
        if (instance == null) {
            instance = new TimedPresets(context);
        }
        return instance;
    }

    private void addTimedPresetsThree() {
        if (settings.isAudioModeSet()) {
            // current is assigned by applyDevicePreset inside super.initialize, so this must run
            // after it. For example, when SDK 25 takes the 2000/3000 branch, these method-3
            // presets keep 2000 and 3000, which getDelay reports because method is not 1.
            pm.addDelayedPreset(1, 3, current.getDelayIn(), current.getDelayOut());
            pm.addDelayedPreset(7, 3, current.getDelayIn(), current.getDelayOut());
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
     * The order matters: the base list first, then the delayed method-3 presets, then the method-4
     * presets, giving 6 or 10 entries.
     */
    protected void initialize(PresetManager pm) {
        super.initialize(pm);
        addTimedPresetsThree();
        addPresetsFour();
    }
}
