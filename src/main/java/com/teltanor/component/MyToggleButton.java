/*
 * Button that shows an on or off look through a text colour and an optional background resource
 * for each state.
 */
package com.teltanor.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MyToggleButton extends Button {

	/**
	 * A background id of 0 means none is set, and the current background is then left unchanged.
	 */
	private int offTextColor = 0xFFAAAAAA, onTextColor = 0xFFFFFFFF, offBackgroundRes, onBackgroundRes;

	public boolean on = false;

	public MyToggleButton(Context context) {
		super(context);
		updateState(false, true);
	}

	public MyToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateState(false, true);
	}

	/**
	 * force reapplies the look even when on is unchanged; the setters that change colours or
	 * resources use it, setOnOff does not.
	 */
	private void updateState(boolean on, boolean force) {
		if (force || this.on != on) {
			this.on = on;
			if (on) {
				setTextColor(onTextColor);
				if (onBackgroundRes != 0)
					setBackgroundResource(onBackgroundRes);
			}
			else {
				setTextColor(offTextColor);
				if (offBackgroundRes != 0)
					setBackgroundResource(offBackgroundRes);
			}
		}
	}

	public final void setBackgroundResources(int onBackgroundRes, int offBackgroundRes) {
		this.onBackgroundRes = onBackgroundRes;
		this.offBackgroundRes = offBackgroundRes;
		updateState(on, true);
	}

	public void setOnOff(boolean on) {
		updateState(on, false);
	}

	public final void setOnOffTextColor(int offColor) {
		// The on colour is reset to opaque white on each call; only the off colour comes from the
		// caller.
		this.onTextColor = 0xFFFFFFFF;
		this.offTextColor = offColor;
		updateState(on, true);
	}

}
