/*
 * Fits the text to the width on each measure pass. onMeasure picks a size with fitTextSize before
 * the normal measure, and both a text change and a new minimum request another layout so the size
 * is worked out again. Until setMinTextSize is called the minimum equals the maximum, so the text
 * never shrinks.
 */
package com.accenture.vrmobile.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, down to the size set with setMinTextSize, so that the text
 * fits the width the view is given on one line. The size set in the layout is the largest size
 * used.
 */
public class AutoResizeTextView extends TextView {

	private float maxTextSize;
	private float minTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once at construction; text size changes made later from outside do not move this
		// ceiling.
		maxTextSize = getTextSize();
		minTextSize = maxTextSize;
	}

	/**
	 * @param minTextSize smallest text size in pixels
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		requestLayout();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An unspecified width sets no limit to fit, so the size is left unchanged.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			// The compound padding, which includes any compound drawables, is subtracted so the
			// text fits the room between them.
			int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			float size = fitTextSize(getText().toString(), width);
			if (size != getTextSize()) {
				// Applied in pixels, the same unit fitTextSize measures in.
				super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Largest size from maxTextSize down to minTextSize, one pixel at a time, at which the text
	 * fits the width.
	 */
	private float fitTextSize(String text, int width) {
		// A copy of the paint is measured, so the trial sizes never change the view's own paint.
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// Example: with max 20, min 12 and text that first fits at 16, sizes 20, 19, 18, 17 and 16
		// are tried and 16 is returned. If no size fits, the loop stops at the minimum and the
		// text may still be too wide.
		while (size > minTextSize && paint.measureText(text) > width) {
			size = Math.max(minTextSize, size - 1);
			paint.setTextSize(size);
		}
		return size;
	}
}
