package com.prilavio.toolrecordercallcore;

/**
 * Process-wide state of the in-call recording indicator: whether it is shown, and whether it
 * shows a running recording.
 */
public class RecordingIndicator {

    private static RecordingIndicator instance;
    private boolean visible = false;
    private boolean recording = false;

    private RecordingIndicator() {
    }

    public static synchronized RecordingIndicator getInstance() {
        if (instance == null) {
            instance = new RecordingIndicator();
        }
        return instance;
    }

    public synchronized void setRecordingState(boolean recording) {
        this.recording = recording;
        this.visible = true;
    }

    public synchronized void hide() {
        this.visible = false;
        this.recording = false;
    }
}
