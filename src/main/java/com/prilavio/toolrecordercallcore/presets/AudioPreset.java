/*
 * Holds one recording preset as integer source, method and format codes, an enabled flag, and
 * incoming and outgoing delays that start at 500 and 1000. PresetManager keeps these in its list
 * and reads them back through the getters when writing settings.
 */
package com.prilavio.toolrecordercallcore.presets;

public class AudioPreset {
    protected boolean enabled = false;
    protected int source = 0;
    protected int method = 0;
    protected int format = 0;
    protected int delayIn = 500;
    protected int delayOut = 1000;

    public AudioPreset(int source, int method, int format, boolean enabled) {
        this.enabled = enabled;
        this.source = source;
        this.method = method;
        this.format = format;
    }
    public int getMethod() {
        return method;
    }

    public int getSource() {
        return source;
    }

    public int getFormat() {
        return format;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the incoming delay for 0 and the outgoing delay for 1, and 0 for any other value.
     * When method is 1, the fixed 500 or 1000 is returned instead of the stored field, so a
     * method-1 preset built with 2000/3000 still reports 500 and 1000.
     */
    public int getDelay(int which) {
        int retDelay = 0;
        switch(which) {
        case 0: {
            retDelay = (method == 1) ? 500 : delayIn;
            break;
        }
        case 1: {
            retDelay = (method == 1) ? 1000 : delayOut;
            break;
        }
        }
        return retDelay;
    }

    /**
     * The enabled flag is not set here and keeps its false default.
     */
    public AudioPreset(int source, int method, int format,
                       int delayIn, int delayOut) {
        this.source = source;
        this.method = method;
        this.format = format;
        this.delayIn = delayIn;
        this.delayOut = delayOut;
    }
}
