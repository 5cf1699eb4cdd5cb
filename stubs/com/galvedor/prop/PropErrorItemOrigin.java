// Stand-in for the platform's error report: a property and the error item set on it.
package com.galvedor.prop;

public class PropErrorItemOrigin {

	public final GProp property;
	public final PropErrorItem errorItem;

	public PropErrorItemOrigin(GProp property, PropErrorItem errorItem) {
		this.property = property;
		this.errorItem = errorItem;
	}
}
