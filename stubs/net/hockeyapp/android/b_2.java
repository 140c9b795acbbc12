// Stand-in for the HockeyApp SDK's update checks (net.hockeyapp.android.UpdateManager, under the
// name the app's code calls). No update service here: it only logs.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class b_2 {

	/** Registers update checks for the activity. */
	public static void a(Activity activity) {
		Log.d("HockeyApp", "update checks registered for " + activity.getClass().getSimpleName());
	}
}
