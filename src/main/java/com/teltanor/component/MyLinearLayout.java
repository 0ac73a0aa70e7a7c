/*
 * LinearLayout that gives optional listeners the first look at key events, and at touches before
 * its children get them.
 */
package com.teltanor.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {

	OnTouchListener touchListener;
	OnKeyListener keyListener;

	public MyLinearLayout(Context context) {
		super(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A listener returning true consumes the key; otherwise normal dispatch runs.
		if (keyListener != null && keyListener.onKey(this, event.getKeyCode(), event))
			return true;
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true takes the gesture from the children, so later events go to this layout's
		// own touch handling.
		if (touchListener != null && touchListener.onTouch(this, event))
			return true;
		return super.onInterceptTouchEvent(event);
	}

	public void setOnDispatchkeyEventListener(OnKeyListener l) {
		this.keyListener = l;
	}

	public void setOnInterceptTouchListener(OnTouchListener l) {
		this.touchListener = l;
	}

}
