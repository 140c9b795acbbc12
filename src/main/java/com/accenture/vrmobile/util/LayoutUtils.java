/*
 * Walks a view tree and sets one typeface on every text view in it.
 */
package com.accenture.vrmobile.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives the application's views their common text style.
 */
public final class LayoutUtils {

	private LayoutUtils() {
	}

	/**
	 * Sets the application's typeface (sans serif) on the view, or on every text view in the view
	 * tree, keeping each one's bold or italic style.
	 */
	public static void applyStyle(Context context, View view) {
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Typeface typeface = textView.getTypeface();
			// A null typeface counts as normal. Only the bold and italic style is kept; the font
			// family is always replaced by sans serif.
			textView.setTypeface(Typeface.SANS_SERIF, typeface != null ? typeface.getStyle() : Typeface.NORMAL);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyStyle(context, group.getChildAt(i));
			}
		}
	}
}
