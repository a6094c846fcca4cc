package com.lantemex;

import android.util.Log;

final class Utils {

    static final String TAG = "ImageLoader";

    private Utils() {
    }

    static void log(String owner, String verb, String logId, String extras) {
        Log.d(TAG, String.format("%1$-11s %2$-12s %3$s %4$s", owner, verb, logId, extras));
    }
}
