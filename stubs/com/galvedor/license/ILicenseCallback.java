// Stand-in for the platform's licence callback: told when the product must shut down.
package com.galvedor.license;

public interface ILicenseCallback {

	public void shutdown(String reason);
}
