/*
 * Builds a static table from LayoutResolver.LayoutKey ordinals to small case numbers, so a switch
 * can branch on table[key.ordinal()] instead of comparing enum constants. The table is filled
 * once, when the class is first loaded.
 */
package com.prilavio.toolrecordercallcore;

class IntroTypeSwitchMap {

    /**
     * Holds one slot per LayoutKey constant, indexed by ordinal; a key that is not assigned below
     * keeps the default 0, which no case number uses.
     */
    static final int[] $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType =
            new int[LayoutResolver.LayoutKey.values().length];

    static {
        // Each assignment sits in its own try, so a constant missing at run time raises
        // NoSuchFieldError and leaves just that slot at 0 while the others still load; for
        // example, USER_AGREEMENT_INTRO's slot holds 1 and PERMISSIONS_INTRO's holds 2.
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    LayoutResolver.LayoutKey.USER_AGREEMENT_INTRO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    LayoutResolver.LayoutKey.PERMISSIONS_INTRO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    LayoutResolver.LayoutKey.RESTORE_RECORDING_LIST_INTRO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    LayoutResolver.LayoutKey.SPAM_ALERT_INTRO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    LayoutResolver.LayoutKey.CALL_LOG_PERMISSION_INTRO.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    LayoutResolver.LayoutKey.THEME_INTRO.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    LayoutResolver.LayoutKey.CONTACT_SET.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    LayoutResolver.LayoutKey.CALL_INFO.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        // DIALOG_BUILT_IN_RECORDER gets 9; the case numbers run 1 to 9 in the order written here,
        // not in ordinal order.
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    LayoutResolver.LayoutKey.DIALOG_BUILT_IN_RECORDER.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
    }
}
