// Stand-in for the support library's activity base (android.support.v7.app.AppCompatActivity),
// under the name the app's code calls. It runs on the framework Activity and its action bar.
package android.support.v7.a;

import android.app.Activity;
import android.app.FragmentManager;

public class b extends Activity {

	/**
	 * The dialogs extend the framework DialogFragment, so the framework fragment manager serves.
	 */
	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}

	/**
	 * The action bar (getSupportActionBar), backed by the framework action bar of the window theme.
	 */
	public a f() {
		return new a(getActionBar());
	}
}
