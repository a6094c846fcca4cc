package com.prilavio.toolrecordercallcore;

import android.util.Log;

/**
 * The app's logging, over android.util.Log.
 */
public class AppLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
