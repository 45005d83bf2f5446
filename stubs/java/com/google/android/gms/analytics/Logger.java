/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves.
 * The logger decides how much of each recorded hit goes to the log.
 */
package com.google.android.gms.analytics;

/**
 * Log level as in the analytics library: 0 verbose (each hit with all its parameters),
 * 1 info (each hit in one line, the default here), 2 warning, 3 error (hits not logged).
 */
public class Logger {

	public static final int VERBOSE = 0;
	public static final int INFO = 1;

	private volatile int logLevel = INFO;

	public void setLogLevel(int level) {
		logLevel = level;
	}

	int getLogLevel() {
		return logLevel;
	}
}
