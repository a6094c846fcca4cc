/*
 * Matches a device whose build device name equals the given one exactly; unlike the brand filter,
 * case matters here.
 */
package com.prilavio.toolrecordercallcore.device;

public class DeviceFilter implements DeviceMatcher {
    private String device;

    public DeviceFilter(String device) {
        this.device = device;
    }

    @Override
    public boolean matches(DeviceInfo di) {
        return di.getDevice().equals(this.device);
    }
}
