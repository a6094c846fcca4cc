/*
 * Matches a device whose CPU architecture contains either of two substrings, ignoring case;
 * passing the same string twice tests for just one.
 */
package com.prilavio.toolrecordercallcore.device;

public class ArchitectureFilter implements DeviceMatcher {
	private String architecture1;
	private String architecture2;

	public ArchitectureFilter(String architecture1, String architecture2) {
		this.architecture1 = architecture1;
		this.architecture2 = architecture2;
	}

	@Override
	public boolean matches(DeviceInfo di) {
		// This is a substring test, so "arm" matches both "armv7l" and "armv8l".
		return di.getArchitecture().toLowerCase().contains(this.architecture1.toLowerCase()) ||
			di.getArchitecture().toLowerCase().contains(this.architecture2.toLowerCase());
	}
}
