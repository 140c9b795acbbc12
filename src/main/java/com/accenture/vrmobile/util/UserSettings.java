/*
 * Stores settings per subscriber in a private SharedPreferences file named after the subscriber
 * id, one key per setting. Every setter writes with apply, so the new value is visible in memory
 * at once while the disk write happens in the background. The rate-app methods work together with
 * the startup count.
 */
package com.accenture.vrmobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.accenture.vrmobile.AppManager;

/**
 * Settings of the user of one SIM (subscriber id), kept in SharedPreferences so they outlive the
 * process: startup count, stored credentials and remember-me, the last ticket sync and the
 * rate-app state.
 */
public class UserSettings {

	/** The rate-app dialog shows first on this startup. */
	private static final int DEFAULT_RATE_APP_COUNT = 5;

	/** "Later" shows the rate-app dialog again this many startups on. */
	private static final int RATE_APP_INTERVAL = 5;

	private final SharedPreferences prefs;

	/**
	 * The subscriber id may be null (no SIM), which gives the file "user_settings_null".
	 */
	public UserSettings(String subscriberId) {
		// Needs the AppManager application to exist already. Instances made with the same id open
		// the same preferences file and so see the same values.
		prefs = AppManager.getInstance().getApplication()
				.getSharedPreferences("user_settings_" + subscriberId, Context.MODE_PRIVATE);
	}

	public int getStartupCount() {
		return prefs.getInt("startup_count", 0);
	}

	public void incrementStartupCount() {
		// Example: a stored 4 becomes 5, and a missing key counts as 0 and becomes 1.
		prefs.edit().putInt("startup_count", getStartupCount() + 1).apply();
	}

	/**
	 * The next start acts as the first start of the application.
	 */
	public void resetStartupState() {
		// Only the startup count is cleared; credentials, sync time and rate-app state stay.
		prefs.edit().putInt("startup_count", 0).apply();
	}

	public String getUsername() {
		// null when nothing has been stored.
		return prefs.getString("username", null);
	}

	public void setUsername(String username) {
		prefs.edit().putString("username", username).apply();
	}

	public String getPassword() {
		return prefs.getString("password", null);
	}

	public void setPassword(String password) {
		prefs.edit().putString("password", password).apply();
	}

	public boolean isRememberMe() {
		return prefs.getBoolean("remember_me", false);
	}

	public void setRememberMe(boolean rememberMe) {
		prefs.edit().putBoolean("remember_me", rememberMe).apply();
	}

	public String getLastUsername() {
		return prefs.getString("last_username", null);
	}

	public void setLastUsername(String username) {
		prefs.edit().putString("last_username", username).apply();
	}

	public void markTicketsSynced() {
		// The wall clock is stored, so changing the device time shifts what the two age methods
		// below return.
		prefs.edit().putLong("last_ticket_sync", System.currentTimeMillis()).apply();
	}

	/**
	 * Minutes since the last ticket sync, -1 when the tickets were never synced.
	 */
	public int getMinutesSinceLastSync() {
		long lastSync = prefs.getLong("last_ticket_sync", 0);
		// 0 is the never-synced default, so a stored time of exactly 0 also reads as never synced.
		if (lastSync == 0) {
			return -1;
		}
		// Integer division rounds down, so 119 seconds gives 1 minute. A clock set back before the
		// sync gives a negative value.
		return (int) ((System.currentTimeMillis() - lastSync) / 60000L);
	}

	/**
	 * Hours since the last ticket sync. Never synced counts from 1970, far over a day.
	 */
	public int getHoursSinceTicketSync() {
		long lastSync = prefs.getLong("last_ticket_sync", 0);
		// With no sync stored, the result is the hours since 1970, which is hundreds of thousands.
		return (int) ((System.currentTimeMillis() - lastSync) / 3600000L);
	}

	public boolean isNeverShowRateApp() {
		return prefs.getBoolean("never_show_rate_app", false);
	}

	public void setNeverShowRateApp(boolean neverShow) {
		prefs.edit().putBoolean("never_show_rate_app", neverShow).apply();
	}

	/**
	 * The startup count on which the rate-app dialog shows.
	 */
	public int getRateAppCount() {
		// The default of 5 applies until updateRateAppCount has run.
		return prefs.getInt("rate_app_count", DEFAULT_RATE_APP_COUNT);
	}

	/**
	 * "Later": the dialog shows again RATE_APP_INTERVAL startups after the current one.
	 */
	public void updateRateAppCount() {
		// The new value is worked out from the startup count, not from the previous rate-app
		// value. For example, "Later" on startup 7 stores 12.
		prefs.edit().putInt("rate_app_count", getStartupCount() + RATE_APP_INTERVAL).apply();
	}
}
