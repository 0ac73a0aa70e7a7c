/*
 * Shrinks the text one pixel at a time from the last explicitly set size until the measured text
 * fits the width inside the compound padding, stopping at minTextSize. A size change, a text
 * change, setTextSize and setMinTextSize all rerun the fit.
 */
package com.teltanor.component;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that shrinks its text size, down to a minimum, until the text fits its width.
 */
public class AutoResizeTextView2 extends TextView {
	private float maxTextSize;
	private float minTextSize;
	private final Paint measurePaint = new Paint();

	public AutoResizeTextView2(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}

	public AutoResizeTextView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// Records the new ceiling before fitting. fitText calls super.setTextSize, which skips
		// this override, so shrinking never lowers the ceiling.
		maxTextSize = getTextSize();
		fitText();
	}

	/**
	 * Smallest text size in pixels the text may shrink to.
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		fitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText();
	}

	private void fitText() {
		int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Before layout the width is zero, so fitting waits for onSizeChanged.
		if (available <= 0 || maxTextSize <= 0) {
			return;
		}
		String text = getText().toString();
		float size = maxTextSize;
		measurePaint.set(getPaint());
		measurePaint.setTextSize(size);
		// With a maximum of 20 and a minimum of 12, the loop tries 20, 19, 18 and so on, and stops
		// at the first size that fits or at 12 even if the text still overflows.
		while (size > minTextSize && measurePaint.measureText(text) > available) {
			size = Math.max(minTextSize, size - 1);
			measurePaint.setTextSize(size);
		}
		if (size != getTextSize()) {
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
