// Stand-in for the platform's property error item: a message with severity 1 (error) or 2 (warning).
package com.galvedor.prop;

public class PropErrorItem {

	private final String message;
	private final int severity;

	public PropErrorItem(String message, int severity) {
		this.message = message;
		this.severity = severity;
	}

	public String getMessage() {
		return message;
	}

	public int getSeverity() {
		return severity;
	}
}
