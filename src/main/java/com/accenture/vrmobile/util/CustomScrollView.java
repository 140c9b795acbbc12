/*
 * Forwards each scroll offset change to at most one listener set through setScrollViewListener;
 * without a listener it behaves as a plain ScrollView.
 */
package com.accenture.vrmobile.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes to a ScrollViewListener.
 */
public class CustomScrollView extends ScrollView {

	private ScrollViewListener scrollViewListener = null;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener listener) {
		scrollViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// super runs first, so the listener sees the view as it is after the scroll.
		super.onScrollChanged(l, t, oldl, oldt);
		if ( scrollViewListener != null ) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	/**
	 * Receives the scroll position after each change.
	 */
	public interface ScrollViewListener {
		public void onScrollChanged(CustomScrollView scrollView, int l, int t, int oldl, int oldt);
	}
}
