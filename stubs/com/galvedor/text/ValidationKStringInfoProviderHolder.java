// Stand-in for the platform's KString info provider used in validation: answers from the text
// properties of the "texts" containers found in the container it was given.
package com.galvedor.text;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.Objects;

public class ValidationKStringInfoProviderHolder {

	private final PropCnr container;

	/** The second argument is not used by this stand-in. */
	public ValidationKStringInfoProviderHolder(PropCnr container, Object parent) {
		this.container = container;
	}

	/** The text's value, or null when the key is unknown. */
	public String getText(String key) {
		return findText(container, key);
	}

	private static String findText(PropCnr cnr, String key) {
		for (GProp prop : cnr.getProps()) {
			if (prop instanceof PropCnr child) {
				GProp text = child.getPropName().equals("texts") ? child.getProp(key, GProp.class) : null;
				String value = text != null ? Objects.toString(text.getPropValue("value"), "") : findText(child, key);
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}
}
