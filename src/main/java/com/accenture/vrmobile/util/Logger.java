/*
 * Thin static wrappers over android.util.Log, one per level, so every log call goes through one
 * place. Tag, message and throwable are passed through unchanged.
 */
package com.accenture.vrmobile.util;

import android.util.Log;

/**
 * Writes the application's log lines to the Android log.
 */
public final class Logger {

	private Logger() {
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void error(String tag, String message, Throwable t) {
		Log.e(tag, message, t);
	}
}
