/*
 * Matches a device by its build hardware name, ignoring case.
 */
package com.prilavio.toolrecordercallcore.device;

public class HardwareFilter implements DeviceMatcher {
    private String hardware;

    public HardwareFilter(String hardware) {
        this.hardware = hardware;
    }

    @Override
    public boolean matches(DeviceInfo di) {
        return di.getHardware().toLowerCase().equals(this.hardware.toLowerCase());
    }

    /**
     * A looser test than matches, outside the interface: the given name need only appear within
     * the hardware name.
     */
    public boolean containsHardware(DeviceInfo di) {
        return di.getHardware().toLowerCase().contains(this.hardware.toLowerCase());
    }
}
