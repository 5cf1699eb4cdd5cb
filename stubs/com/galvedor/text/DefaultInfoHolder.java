// Stand-in for the platform's text information holder: keeps the KString info provider holder that
// the check of texts (#{key}) in PropCnr.resolveReferences asks.
package com.galvedor.text;

public class DefaultInfoHolder {

	private static volatile ValidationKStringInfoProviderHolder kStringInfoProviderHolder;

	public static void setKStringInfoProviderHolder(ValidationKStringInfoProviderHolder holder) {
		kStringInfoProviderHolder = holder;
	}

	/** Null when no holder is installed: texts are then not checked. */
	public static ValidationKStringInfoProviderHolder getKStringInfoProviderHolder() {
		return kStringInfoProviderHolder;
	}
}
