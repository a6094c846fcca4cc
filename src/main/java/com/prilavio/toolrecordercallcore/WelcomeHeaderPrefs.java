/*
 * Reads and writes per-header boolean flags in preferences through SettingsUtil, under keys built
 * from the header id; for example, id 2 uses "welcom_header2".
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;

import java.util.HashMap;

public class WelcomeHeaderPrefs {

    public static final Integer HEADER_ONE = 1;
    public static final Integer HEADER_TWO = 2;
    public static final Integer HEADER_THREE = 3;

    private static HashMap<Integer, Boolean> shownCache = new HashMap<>();

    public static void setWelcomeHeaderShown(Context context, int id, boolean show) {
        SettingsUtil.writeBooleanPref(context,String.format("welcom_header%d", id), show);
    }

    public static boolean isWelcomeHeaderShown(Context context, int id) {
        // Defaults to true, so a header with no stored flag counts as shown until false is written
        // for it.
        return SettingsUtil.readBooleanPref(context,String.format("welcom_header%d", id), true);
    }
}
