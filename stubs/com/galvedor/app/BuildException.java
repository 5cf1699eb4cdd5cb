// Stand-in for the platform's build failure: an IOException whose message is shown to the user.
package com.galvedor.app;

import java.io.IOException;

public class BuildException extends IOException {

	private static final long serialVersionUID = 1L;

	public BuildException(String message) {
		super(message);
	}
}
