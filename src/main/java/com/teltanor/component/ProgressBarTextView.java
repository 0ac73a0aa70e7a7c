/*
 * Paints a filled rectangle before the TextView draws, so the text sits on top of the bar. The
 * bar's length is the width times barRatio, and a barHeight above 0 limits it to a strip at the
 * bottom.
 */
package com.teltanor.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view with a bar behind its text whose length is a ratio of the view width, growing from the
 * left or the right edge along the bottom.
 */
public class ProgressBarTextView extends TextView {
	private final Paint barPaint = new Paint();
	private float barRatio;
	private boolean barStartOnLeft = true;
	/** 0 fills the whole height. */
	private int barHeight;

	public ProgressBarTextView(Context context) {
		super(context);
	}

	public ProgressBarTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBarRatio(float ratio) {
		barRatio = ratio;
		invalidate();
	}

	public void setBarColor(int color) {
		barPaint.setColor(color);
		invalidate();
	}

	public void setBarStartOnLeft(boolean startOnLeft) {
		barStartOnLeft = startOnLeft;
		invalidate();
	}

	public void setBarHeight(int height) {
		barHeight = height;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For example, a width of 200 and a ratio of 0.25 give a 50-pixel bar, from x 0 to 50 when
		// starting on the left or from 150 to 200 when starting on the right.
		if (barRatio > 0) {
			float length = getWidth() * barRatio;
			// With barHeight 6 on a 40-pixel view, the bar spans y 34 to 40.
			float top = barHeight > 0 ? getHeight() - barHeight : 0;
			if (barStartOnLeft) {
				canvas.drawRect(0, top, length, getHeight(), barPaint);
			} else {
				canvas.drawRect(getWidth() - length, top, getWidth(), getHeight(), barPaint);
			}
		}
		super.onDraw(canvas);
	}
}
