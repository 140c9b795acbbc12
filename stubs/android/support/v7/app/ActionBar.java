// Stand-in for the support library's action bar (android.support.v7.app.ActionBar). It hands on to
// the framework action bar.
package android.support.v7.app;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

/**
 * The support library's ActionBar is abstract; this one is concrete and wraps the framework bar.
 */
public class ActionBar {

	public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/**
	 * As in the support library the custom view's parent is a Toolbar, which then sits in the
	 * framework action bar.
	 */
	public void setCustomView(View view) {
		Toolbar toolbar = new Toolbar(actionBar.getThemedContext());
		toolbar.addView(view, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		actionBar.setCustomView(toolbar, new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setDisplayOptions(int options) {
		actionBar.setDisplayOptions(options);
	}

	public void show() {
		actionBar.show();
	}

	public void hide() {
		actionBar.hide();
	}
}
