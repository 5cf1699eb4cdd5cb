// Stand-in for the platform's property failure: names the property that failed.
package com.galvedor.prop;

public class PropException extends Exception {

	private static final long serialVersionUID = 1L;

	private final transient GProp property;

	public PropException(GProp property, String message) {
		super(message);
		this.property = property;
	}

	public GProp getProperty() {
		return property;
	}
}
