package com.prilavio.toolrecordercallcore;

class IntroTypeSwitchMap {

    /**
     * Indexed by IntroType ordinal. The values 1 to 9 follow the order below, so THEME_INTRO gives
     * 6. The array length comes from values() at load time, so constants not listed here still get
     * a slot, holding 0.
     */
    static final int[] $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType =
            new int[SettingsHelper.IntroType.values().length];

    static {
        // Each entry has its own try. A constant missing at run time leaves only its own slot at
        // 0, and the rest are still filled.
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    SettingsHelper.IntroType.USER_AGREEMENT_INTRO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    SettingsHelper.IntroType.PERMISSIONS_INTRO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    SettingsHelper.IntroType.RESTORE_RECORDING_LIST_INTRO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    SettingsHelper.IntroType.SPAM_ALERT_INTRO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    SettingsHelper.IntroType.CALL_LOG_PERMISSION_INTRO.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    SettingsHelper.IntroType.THEME_INTRO.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    SettingsHelper.IntroType.CONTACT_SET.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    SettingsHelper.IntroType.CALL_INFO.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$SettingsHelper$IntroType[
                    SettingsHelper.IntroType.DIALOG_BUILT_IN_RECORDER.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
    }
}
