/*
 * A predicate over a device's properties, implemented by the filter classes and combinable through
 * AndFilter.
 */
package com.prilavio.toolrecordercallcore.device;

public interface DeviceMatcher {
    boolean matches(DeviceInfo di);
}
