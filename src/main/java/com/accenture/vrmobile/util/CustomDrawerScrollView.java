/*
 * Reports scrolling to one listener in two ways: every change of the scroll offset, and a
 * scrolling flag that turns on at the first move and off when the touch ends. The flag is reported
 * only when it changes, so the listener sees one true and one false per gesture.
 */
package com.accenture.vrmobile.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The scrolling side menu of a drawer. It reports its scroll position changes, and whether the
 * user is scrolling it (from the first move of a touch until the touch ends).
 */
public class CustomDrawerScrollView extends ScrollView {

	public interface ScrollListener {
		void onScrollChanged(CustomDrawerScrollView scrollView, int x, int y, int oldx, int oldy);

		void onScrollStateChanged(boolean scrolling);
	}

	private ScrollListener listener = null;
	private boolean scrolling = false;

	public CustomDrawerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMenuScrollViewListener(ScrollListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (listener != null) {
			listener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			// Every move event comes here, but setScrolling passes on only the first change.
			setScrolling(true);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// A cancel also clears the flag, so a parent taking over the gesture does not leave it
			// stuck on.
			setScrolling(false);
		}
		// The flag drops when the touch ends even if a fling keeps the view moving;
		// onScrollChanged still reports those offsets.
		return super.onTouchEvent(event);
	}

	private void setScrolling(boolean newState) {
		if (scrolling != newState) {
			scrolling = newState;
			if (listener != null) {
				listener.onScrollStateChanged(newState);
			}
		}
	}
}
