// Stand-in for the platform's run mode: records the mode and tells the listener.
package com.galvedor;

import java.util.function.Consumer;

public enum RunMode {
	DESIGNER;

	private static volatile RunMode runMode;

	public static void setRunMode(RunMode mode, Consumer<RunMode> listener) {
		runMode = mode;
		listener.accept(mode);
	}
}
