// Stand-in for the platform's licence system of the distribution builder. No implementation exists:
// LicenseSystem always refuses to provide one.
package com.galvedor.license;

public interface IAppBuilderLicenseSystem {

	public void assignCallback(ILicenseCallback callback);

	public void dispose();
}
