// Stand-in for the support library's activity base (android.support.v7.app.AppCompatActivity). It
// runs on the framework Activity and its action bar.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

	/**
	 * The dialogs extend the framework DialogFragment, so the framework fragment manager serves.
	 */
	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}

	/**
	 * Backed by the framework action bar of the window theme.
	 */
	public ActionBar getSupportActionBar() {
		// Never null here, even without an action bar, unlike the support library, which then
		// returns null.
		return new ActionBar(getActionBar());
	}
}
