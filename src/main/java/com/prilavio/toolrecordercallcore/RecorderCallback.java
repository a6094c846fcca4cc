package com.prilavio.toolrecordercallcore;

import com.prilavio.toolrecordercallcore.contact.Contact;

/**
 * The rules the recording service asks about a call: whether and how it is recorded, and what is
 * noted about it.
 */
public interface RecorderCallback {
    public Contact findAlertContact(String phoneNumber);

    public void flagBluetoothMessage();

    public void saveWifiCallingState();

    public void saveBluetoothState(boolean bluetoothDetected);

    public boolean isAutosaved(int callDirection, String phoneNumber);

    public boolean isRecordingAllowed(boolean forcedOn, boolean bluetoothDetected);

    public int getRecordingMode(String phoneNumber);

    public boolean isManualControls();

    public boolean runsInBackground();

    public boolean isShakeEnabled();

    public boolean isAutoSpeaker();
}
