/*
 * Draws border rectangles over the children after they are drawn, on the sides whose bits are set
 * in borderFlags, and pads those same sides so the children sit inside the lines. Only top and
 * bottom have setters; for the other sides the caller sets borderFlags directly and then calls
 * applyPadding and invalidate.
 */
package com.teltanor.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a one-pixel line on the sides named in borderFlags.
 */
public class BorderLinearLayout2 extends LinearLayout {
	public static final int BORDER_TOP = 1;
	public static final int BORDER_RIGHT = 2;
	public static final int BORDER_BOTTOM = 4;
	public static final int BORDER_LEFT = 8;

	/**
	 * Sides to draw, a sum of the BORDER_ values; applyPadding and invalidate apply a change.
	 */
	public int borderFlags;
	private int borderWidth = 1;
	private final Paint borderPaint = new Paint();

	public BorderLinearLayout2(Context context) {
		super(context);
	}

	public BorderLinearLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
	}

	public void setBorderTop(boolean on) {
		setBorder(BORDER_TOP, on);
	}

	public void setBorderBottom(boolean on) {
		setBorder(BORDER_BOTTOM, on);
	}

	private void setBorder(int flag, boolean on) {
		// OR sets the bit and AND with the complement clears it, leaving the other sides alone;
		// for example, flags 5 (top and bottom) with bottom turned off gives 1.
		borderFlags = on ? borderFlags | flag : borderFlags & ~flag;
		applyPadding();
		invalidate();
	}

	/**
	 * Pads each bordered side by the border width, so the children are not drawn under a line.
	 */
	public void applyPadding() {
		// Replaces all four paddings, so any padding set elsewhere is lost.
		setPadding((borderFlags & BORDER_LEFT) != 0 ? borderWidth : 0,
				(borderFlags & BORDER_TOP) != 0 ? borderWidth : 0,
				(borderFlags & BORDER_RIGHT) != 0 ? borderWidth : 0,
				(borderFlags & BORDER_BOTTOM) != 0 ? borderWidth : 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after super puts the lines on top of the children.
		super.dispatchDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if ((borderFlags & BORDER_TOP) != 0) {
			canvas.drawRect(0, 0, w, borderWidth, borderPaint);
		}
		if ((borderFlags & BORDER_RIGHT) != 0) {
			canvas.drawRect(w - borderWidth, 0, w, h, borderPaint);
		}
		if ((borderFlags & BORDER_BOTTOM) != 0) {
			canvas.drawRect(0, h - borderWidth, w, h, borderPaint);
		}
		if ((borderFlags & BORDER_LEFT) != 0) {
			canvas.drawRect(0, 0, borderWidth, h, borderPaint);
		}
	}
}
