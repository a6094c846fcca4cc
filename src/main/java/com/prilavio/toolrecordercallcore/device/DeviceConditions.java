package com.prilavio.toolrecordercallcore.device;

import com.prilavio.toolrecordercallcore.SettingsUtil;

/**
 * Yes/no device conditions used to pick presets, the player and recorder parameters, built on the
 * DeviceMatcher filters. A condition whose devices the code does not name answers false, so it
 * never changes the defaults.
 */
public class DeviceConditions {
    private DeviceInfo deviceInfo;

    /* The only device value the code gives for a launch condition, kept hidden as written */
    private static final DeviceMatcher ontoDevice =
            new ManufacturerFilter(SettingsUtil.rot13Prefix("FNZFHATN_ONTO_DEVICE_LAUNCH", 7));

    public DeviceConditions(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    private boolean matches(DeviceMatcher matcher) {
        return matcher.matches(this.deviceInfo);
    }

    public boolean isOntoDeviceLaunched() {
        return matches(ontoDevice);
    }

    public boolean isOntoDeviceLaunchedByType() {
        return false;
    }

    public boolean isOntoDeviceLaunchSupported() {
        return false;
    }

    public boolean isOntoLaunchTyped() {
        return false;
    }

    public boolean isOntoLaunchFlagged() {
        return false;
    }

    public boolean isNtoDeviceLaunched() {
        return false;
    }

    public boolean isNtoModeSet() {
        return false;
    }

    public boolean isFbalLaunched() {
        return false;
    }

    public boolean isDpbzConnectionSet() {
        return false;
    }

    public boolean isKvnbConnectionDevice() {
        return false;
    }

    public boolean isGurntyModeSet() {
        return false;
    }

    public boolean isConnectionDeviceLaunched() {
        return false;
    }

    public boolean isConnectionMethodSet() {
        return false;
    }

    public boolean isConnectionDeviceLaunchOrMethod() {
        return isConnectionDeviceLaunched() || isConnectionMethodSet();
    }

    public boolean isConnectionDeviceIdle() {
        return false;
    }

    public boolean isAudioModeSet() {
        return false;
    }

    public boolean isAudioModeHeld() {
        return false;
    }

    public boolean isAudioLaunchActive() {
        return false;
    }

    public boolean isAudioLaunchPending() {
        return false;
    }

    public boolean supportsAutostartSettings() {
        return false;
    }

    public boolean requiresAudioParameters() {
        return false;
    }
}
