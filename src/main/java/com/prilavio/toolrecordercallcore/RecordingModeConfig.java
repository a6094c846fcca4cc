package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.content.Intent;

/**
 * The recording mode settings the service works with, read from the preferences when created
 * and again on loadSettings. Recording modes: 0 manual, 1 automatic, 2 built-in recorder.
 * Default modes: 0 record all except the ignore list, 1 only the record list, 2 unknown numbers
 * or the record list.
 */
public class RecordingModeConfig {

    private final Context context;
    private final RecordingsManager database;
    private int recordingMode;
    private int defaultMode;
    private boolean autoSpeaker;
    private boolean shakeEnabled;
    private boolean manualControls;

    public RecordingModeConfig(RecorderService service, RecordingsManager database) {
        this.context = service;
        this.database = database;
        loadSettings();
    }

    /**
     * Tells a running service to reload these settings.
     */
    public static void sendSettingsUpdate(Context context) {
        Intent intent = new Intent("solsalia.callrecorder.custom.intent.REC_SETTINGS_UPDATE");
        SettingsUtil.sendLocalBroadcast(context, intent);
    }

    /**
     * True once a call state event has carried the number itself, so the separate outgoing number
     * event is not needed.
     */
    public static boolean isOutgoingEventIgnored(Context context) {
        return SettingsUtil.readBooleanPref(context, "outgoing_event_ignored", false);
    }

    public static void setOutgoingEventIgnored(Context context, boolean ignored) {
        SettingsUtil.writeBooleanPref(context, "outgoing_event_ignored", ignored);
    }

    public void loadSettings() {
        recordingMode = SettingsUtil.readIntPref(context, "recording_mode", 1);
        defaultMode = Integer.parseInt(SettingsUtil.readStringPref(context, "default_mode", "0"));
        autoSpeaker = SettingsUtil.readBooleanPref(context, "auto_speaker_ui", false);
        shakeEnabled = SettingsUtil.readBooleanPref(context, "shake_enable_ui", false);
        manualControls = SettingsUtil.readBooleanPref(context, "overlay_controls_ui", false);
    }

    public int getRecordingMode() {
        return recordingMode;
    }

    public int getDefaultMode() {
        return defaultMode;
    }

    public boolean isAutoSpeaker() {
        return autoSpeaker;
    }

    /**
     * The phone's built-in recorder records the calls (recording mode 2).
     */
    public boolean isManualMode() {
        return recordingMode == 2;
    }

    public boolean isShakeEnabled() {
        return shakeEnabled;
    }

    /**
     * The floating record button is shown during calls.
     */
    public boolean isManualControls() {
        return manualControls;
    }
}
