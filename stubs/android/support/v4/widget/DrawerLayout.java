// Stand-in for the support library's android.support.v4.widget.DrawerLayout: a FrameLayout whose
// first child is the content and whose children with layout_gravity start/left or end/right are
// the drawers. Drawers are hidden after inflation, shown by openDrawer and hidden by closeDrawer,
// at once and without sliding.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	private DrawerListener listener;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (isDrawer(child)) {
				child.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDrawer(View child) {
		int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity
				& Gravity.HORIZONTAL_GRAVITY_MASK;
		return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
	}

	public void setDrawerListener(DrawerListener listener) {
		this.listener = listener;
	}

	/**
	 * The support library throws IllegalArgumentException for a view that is not a drawer, while
	 * this stub shows any view it is given.
	 */
	public void openDrawer(View drawerView) {
		if (drawerView.getVisibility() == View.VISIBLE) {
			return;
		}
		drawerView.setVisibility(View.VISIBLE);
		drawerView.bringToFront();
		if (listener != null) {
			listener.onDrawerStateChanged(2);
			listener.onDrawerSlide(drawerView, 1f);
			listener.onDrawerOpened(drawerView);
			listener.onDrawerStateChanged(0);
		}
	}

	public void closeDrawer(View drawerView) {
		if (drawerView.getVisibility() != View.VISIBLE) {
			return;
		}
		drawerView.setVisibility(View.GONE);
		if (listener != null) {
			listener.onDrawerStateChanged(2);
			listener.onDrawerSlide(drawerView, 0f);
			listener.onDrawerClosed(drawerView);
			listener.onDrawerStateChanged(0);
		}
	}

	/**
	 * 0 unlocked, 1 locked closed. Locked closed closes the drawers; the user could only open them by
	 * swiping, which this stand-in has no gesture for, so nothing else changes.
	 */
	public void setDrawerLockMode(int lockMode) {
		// Lock mode 2, locked open, is ignored here, while the support library opens the drawers
		// for it.
		if (lockMode == 1) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (isDrawer(child)) {
					closeDrawer(child);
				}
			}
		}
	}

	/**
	 * Told of drawer changes. States: 0 idle, 2 settling.
	 */
	public interface DrawerListener {
		void onDrawerSlide(View drawerView, float slideOffset);

		void onDrawerOpened(View drawerView);

		void onDrawerClosed(View drawerView);

		void onDrawerStateChanged(int newState);
	}
}
