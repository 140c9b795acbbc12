// Stand-in for the HockeyApp SDK's crash reporting (net.hockeyapp.android.CrashManager). No crash
// service here: it only logs.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class CrashManager {

	/** Registers crash reporting for the activity. */
	public static void register(Activity activity) {
		Log.d("HockeyApp", "crash reporting registered for " + activity.getClass().getSimpleName());
	}
}
