// Stand-in for the platform's licence system. It always refuses: no implementation is ever found,
// whatever the key, setting or class path.
package com.galvedor.license;

public class LicenseSystem {

	private static final LicenseSystem INSTANCE = new LicenseSystem();

	private Object api;

	public static LicenseSystem getInstance() {
		return INSTANCE;
	}

	public void prepare(Object api) {
		this.api = api;
	}

	public Object getInstanceImplementation(LicenseSystem licenseSystem, Class<?> type) throws ClassNotFoundException {
		throw new ClassNotFoundException(type.getName());
	}
}
