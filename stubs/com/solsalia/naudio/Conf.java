/*
 * Stand-in for com.solsalia.naudio.Conf, a vendor hook into the device's in-call audio that no
 * registry serves. This stand-in reports the capability as unavailable: getInstance() returns
 * null, so callers skip the in-call capture steps.
 */
package com.solsalia.naudio;

import android.content.Context;
import android.media.AudioRecord;

public class Conf {

    private Conf() {
    }

    /**
     * Null: the in-call audio hook is not available on this build.
     */
    public static Conf getInstance() {
        return null;
    }

    public static void destroyInstance() {
    }

    public boolean phase1(Context context, AudioRecord audioRecord, int audioSessionId, int camcorder) {
        return false;
    }

    public void phase2() {
    }
}
