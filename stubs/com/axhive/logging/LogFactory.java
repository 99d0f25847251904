package com.axhive.logging;

import android.util.Log;

/**
 * Stand-in for the outside logging library: the logger that {@link #get()} returns writes to
 * android.util.Log, tagged with the simple name of the class it is given.
 */
public class LogFactory {
	private static final LogFactory LOGGER = new LogFactory();

	public static LogFactory get() {
		return LOGGER;
	}

	public void i(Class<?> source, String message) {
		Log.i(source.getSimpleName(), message);
	}

	public void e(Class<?> source, String message) {
		Log.e(source.getSimpleName(), message);
	}

	public void e(Class<?> source, String message, Throwable error) {
		Log.e(source.getSimpleName(), message, error);
	}
}
