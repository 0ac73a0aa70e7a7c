/*
 * Drives a two-finger pinch on the helper's chart. Pointer-down records the finger distance and
 * starts tracking, and pointer-up stops it. Each move compares the new distance with the last one:
 * changes under 4 dp are ignored, otherwise spreading calls zoom(-1), closing calls zoom(+1), and
 * the new distance becomes the reference. Every event is consumed.
 */
package com.teltanor.component.chart;

import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public final class PinchMoveTouchListener implements View.OnTouchListener {

	public PinchMoveTouchListener(PinchZoomHelper helper){
		this.helper = helper;
	}

	final PinchZoomHelper helper;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int eaction = event.getAction();
		if ((eaction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
			float distance = 0;
			// Below API level 5 the distance stays 0, so no move ever passes the threshold.
			if (Build.VERSION.SDK_INT >= 5) {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				distance = (float) Math.sqrt(x * x + y * y);
			}
			helper.pinchDistance = distance;
			helper.tracking = true;
		} else if ((eaction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			helper.tracking = false;
		} else if ((eaction & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
			if (helper.tracking) {
				float distance = 0;
				if (Build.VERSION.SDK_INT >= 5) {
					float x = event.getX(0) - event.getX(1);
					float y = event.getY(0) - event.getY(1);
					distance = (float) Math.sqrt(x * x + y * y);
				}
				float diff = distance - helper.pinchDistance;
				// At density 2 this is 8 px: going from 100 to 105 px is ignored, while going to
				// 110 px zooms and sets 110 as the new reference.
				float longDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, 
						helper.context.getResources().getDisplayMetrics());
				if(Math.abs(diff) < longDistance){
					return true;
				}
				if (distance > helper.pinchDistance) {
					helper.chart.zoom(-1); 
				}else {
					helper.chart.zoom(+1); 
				}
				helper.pinchDistance = distance;
			}
		}
		return true;
	}
}
