// Stand-in for the platform's utilities: formatting of durations.
package com.galvedor;

import java.util.Locale;

public class Utilities {

	/** For example, 1_234_567_890 ns gives "1.235s". */
	public static String formatDurationNanos(long nanos) {
		return String.format(Locale.ROOT, "%.3fs", nanos / 1e9);
	}
}
