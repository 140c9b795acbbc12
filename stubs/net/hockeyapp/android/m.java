// Stand-in for the HockeyApp SDK's crash reporting (net.hockeyapp.android.CrashManager, under the
// name the app's code calls). No crash service here: it only logs.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class m {

	/** Registers crash reporting for the activity. */
	public static void a(Activity activity) {
		Log.d("HockeyApp", "crash reporting registered for " + activity.getClass().getSimpleName());
	}

	/** Unregisters crash reporting. */
	public static void a() {
		Log.d("HockeyApp", "crash reporting unregistered");
	}
}
