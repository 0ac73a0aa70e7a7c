/*
 * Passes every touch event to a GestureDetector and reports only its double tap, through
 * DoubleTapCallback.onDoubleTap2.
 */
package com.teltanor.component;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that calls its callback when the view is tapped twice in quick succession.
 */
public class DoubleTapTouchListener implements View.OnTouchListener {
	private final GestureDetector detector;

	public DoubleTapTouchListener(Context context, final DoubleTapCallback callback) {
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true for the down event makes onTouch return true, so the view keeps
				// receiving the rest of the gesture and the second tap can be detected.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				callback.onDoubleTap2();
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	public interface DoubleTapCallback {

		void onDoubleTap2();
	}
}
