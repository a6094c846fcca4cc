/*
 * Static table from RecordingNotification.NotificationState ordinals to case numbers, filled once
 * at class load: 1 for RECORDING, 2 for NOT_RECORDING, and 0 for every other state, such as EMPTY.
 */
package com.prilavio.toolrecordercallcore;

class RecordingStateSwitchMap {

    static final int[] $SwitchMap$com$callrecorder$toolrecordercallcore$RecordingNotification$NotificationState =
            new int[RecordingNotification.NotificationState.values().length];

    static {
        // Each slot is set inside its own try, so a constant missing at run time raises
        // NoSuchFieldError and leaves only that slot at 0.
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$RecordingNotification$NotificationState[
                    RecordingNotification.NotificationState.RECORDING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$callrecorder$toolrecordercallcore$RecordingNotification$NotificationState[
                    RecordingNotification.NotificationState.NOT_RECORDING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
