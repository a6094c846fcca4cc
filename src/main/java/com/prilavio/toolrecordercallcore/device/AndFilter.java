/*
 * Combines device matchers so that a device matches only when every one of them does; the check
 * stops at the first failure, and with no matchers it matches any device.
 */
package com.prilavio.toolrecordercallcore.device;

public class AndFilter implements DeviceMatcher {
    private DeviceMatcher[] filters;

    public AndFilter(DeviceMatcher... filters) {
        this.filters = filters;
    }

    @Override
    public boolean matches(DeviceInfo di) {
        for (DeviceMatcher filter: this.filters) {
            if (!filter.matches(di)) return false;
        }

        return true;
    }
}
