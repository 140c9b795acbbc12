/*
 * Lets a scrolling side menu keep its touches. The menu's scroll state comes in through
 * setMenuScrollState, and while it is set the layout declines to intercept touch events.
 */
package com.accenture.vrmobile.util;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The drawer frame of every BaseActivity screen. While a side menu is being scrolled, the
 * layout leaves the touches to the menu, so scrolling it does not drag the drawer.
 */
public class CustomDrawerLayout extends DrawerLayout {

	private boolean menuScrolling = false;

	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param scrolling true while a side menu scrolls
	 */
	public void setMenuScrollState(boolean scrolling) {
		menuScrolling = scrolling;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (menuScrolling) {
			// Returning false leaves the event to the child under the finger, so the drawer
			// neither drags nor closes during the scroll.
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}
}
