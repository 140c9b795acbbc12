// Stand-in for the support library's action bar (android.support.v7.app.ActionBar), under the name
// the app's code calls. It hands on to the framework action bar.
package android.support.v7.a;

import android.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

public class a {

	private final ActionBar actionBar;

	a(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/**
	 * Sets the custom view (setCustomView). As in the support library the view's parent is a
	 * Toolbar, which then sits in the framework action bar.
	 */
	public void a(View view) {
		Toolbar toolbar = new Toolbar(actionBar.getThemedContext());
		toolbar.addView(view, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		actionBar.setCustomView(toolbar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Sets the display options (setDisplayOptions), e.g. 16 = DISPLAY_SHOW_CUSTOM.
	 */
	public void a(int options) {
		actionBar.setDisplayOptions(options);
	}

	/** show() */
	public void b() {
		actionBar.show();
	}

	/** hide() */
	public void c() {
		actionBar.hide();
	}
}
