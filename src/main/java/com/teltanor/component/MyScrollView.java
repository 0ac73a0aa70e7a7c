/*
 * Vertical scroll view that handles touches only when its first child is taller than itself;
 * otherwise both touch methods return false so events go elsewhere. An extra listener can force
 * interception only in the scrollable case.
 */
package com.teltanor.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	public static interface ScrollListener {
	}

	private ScrollListener listener;
	private OnTouchListener touchListener;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Example: child height 800 in a 500-high view scrolls normally; a 400-high child or no
		// child declines the event.
		if (getChildCount() > 0)
			if (getChildAt(0).getHeight() > getHeight()) {
				boolean intercept = super.onInterceptTouchEvent(event);
				if (touchListener != null)
					intercept |= touchListener.onTouch(this, event);
				return intercept;
			}
			else
				return false;
		else
			return false;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Same height test as interception, so a short child never starts a scroll through this
		// path either.
		if (getChildCount() > 0)
			if (getChildAt(0).getHeight() > getHeight())
				return super.onTouchEvent(event);
			else
				return false;
		else
			return false;
	}

	public void setMyListener(ScrollListener l) {
		this.listener = l;
	}

	public void setOnInterceptTouchListener(OnTouchListener l) {
		this.touchListener = l;
	}

}
