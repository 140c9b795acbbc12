// Stand-in for the HockeyApp SDK's update checks (net.hockeyapp.android.UpdateManager). No update
// service here: it only logs.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class UpdateManager {

	/** Registers update checks for the activity. */
	public static void register(Activity activity) {
		Log.d("HockeyApp", "update checks registered for " + activity.getClass().getSimpleName());
	}

	/** Unregisters update checks. */
	public static void unregister() {
		Log.d("HockeyApp", "update checks unregistered");
	}
}
