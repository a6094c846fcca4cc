/*
 * Matches a device whose build manufacturer equals the given name, ignoring case, so "xyz" matches
 * "XYZ".
 */
package com.prilavio.toolrecordercallcore.device;

public class ManufacturerFilter implements DeviceMatcher {
    private String manufacturer;

    public ManufacturerFilter (String manufacturer) {
        this.manufacturer = manufacturer;
    }

    @Override
    public boolean matches(DeviceInfo di) {
        return di.getManufacturer().toLowerCase().equals(this.manufacturer.toLowerCase());
    }
}
