// Stand-in for the Crashlytics crash reporting SDK (com.crashlytics.android.Crashlytics):
// everything goes to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}

	public static void setString(String key, String value) {
		// Crashlytics keeps this key with crash reports; here it is only logged.
		Log.i("Crashlytics", key + " = " + value);
	}
}
