/*
 * Matches a device whose build brand equals the given brand, ignoring case.
 */
package com.prilavio.toolrecordercallcore.device;

public class BrandFilter implements DeviceMatcher {
    private String brand;

    public BrandFilter (String brand) {
        this.brand = brand;
    }

    @Override
    public boolean matches(DeviceInfo di) {
        return di.getBrand().toLowerCase().equals(this.brand.toLowerCase());
    }
}
