/*
 * Holds two static switches shared across the whole process. Both start false on every process
 * start, because nothing here stores them.
 */
package com.accenture.vrmobile.util;

/**
 * Application wide switches. BaseActivity sets them when the side menu rotates the servers:
 * offlineMode follows the HTTP content host, debugLogging the HTTPS booking host.
 */
public final class AppFlags {

	public static boolean offlineMode = false;

	public static boolean debugLogging = false;

	private AppFlags() {
	}
}
