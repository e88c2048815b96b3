/*
 * Stand-in for the axhive logging library, which can't be had: the members the app calls, handed
 * on to android.util.Log with the class's simple name as the tag.
 */
package com.axhive.logging;

import android.util.Log;

public class LogFactory {

	private static final LogFactory INSTANCE = new LogFactory();

	public static LogFactory get() {
		return INSTANCE;
	}

	public void i(Class<?> source, String message) {
		Log.i(source.getSimpleName(), message);
	}

	public void e(Class<?> source, String message) {
		Log.e(source.getSimpleName(), message);
	}

	public void e(Class<?> source, String message, Throwable throwable) {
		Log.e(source.getSimpleName(), message, throwable);
	}
}
