// Stand-in for the platform's cancellation: thrown when the user cancels a build. Unchecked, as
// createJar lets it pass from checkCanceled.
package com.galvedor.app;

public class CancelException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
