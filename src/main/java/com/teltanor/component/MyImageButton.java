/*
 * Image button that can act as a toggle: while enableSwitch is set, each finger-up flips on, the
 * pressed look mirrors on, and the state listener is told. setOn changes the state from code and
 * fires the listener only on a real change.
 */
package com.teltanor.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class MyImageButton extends ImageButton {

	public static interface OnStateChangedListener {
		void onStateChanged(boolean on);
	}

	public boolean on = false;

	private OnStateChangedListener stateListener;
	private boolean enableSwitch = true;;
	private boolean performClickWhenEnableSwitch = false;

	public MyImageButton(Context context) {
		super(context);
	}

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (enableSwitch) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Down is consumed so the up arrives here; move and cancel still go to
				// ImageButton.
				return true;
			case MotionEvent.ACTION_UP:
				on = !on;
				setPressed(on);
				if (stateListener != null) stateListener.onStateChanged(on);
				// The up is handled here, so the normal click runs only when this flag asks for
				// it.
				if (performClickWhenEnableSwitch)
				  performClick();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	public void setEnableSwitch(boolean b) {
		this.enableSwitch = b;
	}

	public void setOn(boolean on) {
		if (this.on != on) {
			this.on = on;
			setPressed(on);
			if (stateListener != null) stateListener.onStateChanged(on);
		}
	}

	public void setOnStateChangedListener(OnStateChangedListener stateListener) {
		this.stateListener = stateListener;
	}

  public void setPerformClickWhenEnableSwitch(boolean b) {
    this.performClickWhenEnableSwitch = b;
  }

	@Override
	public void setPressed(boolean pressed) {
		// In switch mode the requested value is ignored and on decides; otherwise on keeps it
		// pressed and off follows the request.
		if (enableSwitch) {
			super.setPressed(on);
		} else {
			if (on)
				super.setPressed(true);
			else
				super.setPressed(pressed);
		}
	}

}
