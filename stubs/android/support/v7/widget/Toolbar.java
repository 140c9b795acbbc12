// Stand-in for the support library's android.support.v7.widget.Toolbar, on the framework Toolbar.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewParent;

public class Toolbar extends android.widget.Toolbar {

	public Toolbar(Context context) {
		super(context);
	}

	/**
	 * The framework action bar's own Toolbar, which holds this one, gets the same insets, so the
	 * custom view reaches the edges.
	 */
	@Override
	public void setContentInsetsAbsolute(int contentInsetLeft, int contentInsetRight) {
		super.setContentInsetsAbsolute(contentInsetLeft, contentInsetRight);
		// The support Toolbar sets only its own insets, not its parent's.
		ViewParent parent = getParent();
		if (parent instanceof android.widget.Toolbar) {
			((android.widget.Toolbar) parent).setContentInsetsAbsolute(contentInsetLeft, contentInsetRight);
		}
	}
}
