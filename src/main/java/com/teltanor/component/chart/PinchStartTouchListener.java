/*
 * On a second finger down, stores the finger distance in the shared helper and turns tracking on,
 * consuming only that event; every other event returns false.
 */
package com.teltanor.component.chart;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public final class PinchStartTouchListener implements View.OnTouchListener{

	public PinchStartTouchListener(PinchZoomHelper helper){
		this.helper = helper;
	}
	
	final PinchZoomHelper helper;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int eaction = event.getAction();
		if((eaction & MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_DOWN){
			float distance = 0;
			if (Build.VERSION.SDK_INT >= 5) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				distance = (float) Math.sqrt(x * x + y * y);
			}
			helper.pinchDistance = distance;
			helper.tracking = true;
			return true;
		}
		return false;
	}
}
