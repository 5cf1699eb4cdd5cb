// Stand-in for the platform's logging API: prints to System.err the messages at or below the log level.
package com.galvedor;

public class ILog {

	private static volatile int logLevel = 1;

	public static void setLogLevel(int level) {
		logLevel = level;
	}

	/** Level 1 is severe; higher levels are less important. */
	public static void log(int level, String origin, String message) {
		if (level <= logLevel) {
			System.err.println(origin+": "+message);
		}
	}

	public static void SEVERE(Class<?> origin, String message) {
		log(1, origin.getName(), message);
	}
}
