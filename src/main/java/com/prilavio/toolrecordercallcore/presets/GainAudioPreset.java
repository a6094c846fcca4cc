/*
 * Extends AudioPreset with a gain value and with getters that return the stored delays directly.
 * Unlike getDelay, which substitutes 500 and 1000 when method is 1, these do no substitution.
 */
package com.prilavio.toolrecordercallcore.presets;

public class GainAudioPreset extends AudioPreset {
    private int gain = 0;

    public GainAudioPreset(int source, int method, int format, int gain,
                           int delayIn, int delayOut) {
        super(source, method, format, false);
        this.format = format;
        this.gain = gain;
        this.delayIn = delayIn;
        this.delayOut = delayOut;
    }

    public int getDelayIn() {
        return delayIn;
    }

    public int getDelayOut() {
        return delayOut;
    }

    public int getGain() {
        return gain;
    }
}
