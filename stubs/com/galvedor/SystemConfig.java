// Stand-in for the platform's system configuration: version strings and the cryptography check.
package com.galvedor;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

public class SystemConfig {

	public static final String VERSION = "1.0.0";
	public static final String BUILD = "1";
	public static final String VERSION_BUILD = VERSION+"."+BUILD;
	public static final boolean HAS_UNLIMITED_CRYPTO = hasUnlimitedCrypto();

	private static boolean hasUnlimitedCrypto() {
		try {
			return Cipher.getMaxAllowedKeyLength("AES") == Integer.MAX_VALUE;
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}
}
