/*
 * Builds a LinearLayout holding a clickable handle and a FrameLayout container; vertical mode puts
 * the handle above the container, horizontal mode puts it after. A click on the handle flips
 * between closed and open through setState, which animates only when opening. resetTo is the
 * shared step that stores the state and shows or hides the container.
 */
package com.teltanor.component;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dock floating over the screens: a handle that opens and closes a container below it. The owner
 * adds root to its layout and its content to container.
 */
public class FloatDockLayout {
	public static final int STATE_CLOSED = 0;
	public static final int STATE_OPEN = 2;

	public final LinearLayout root;
	public final FrameLayout container;
	protected final TextView handle;
	/**
	 * STATE_CLOSED or STATE_OPEN.
	 */
	public int state = STATE_CLOSED;

	public FloatDockLayout(Activity activity) {
		this(activity, LinearLayout.VERTICAL);
	}

	protected FloatDockLayout(Activity activity, int orientation) {
		root = new LinearLayout(activity);
		root.setOrientation(orientation);
		handle = new TextView(activity);
		handle.setText(orientation == LinearLayout.VERTICAL ? "\u2261" : "\u22ee");
		handle.setTextColor(0xFFFFFFFF);
		handle.setBackgroundColor(0xCC333333);
		handle.setPadding(24, 8, 24, 8);
		handle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setState(state == STATE_CLOSED ? STATE_OPEN : STATE_CLOSED);
			}
		});
		container = new FrameLayout(activity);
		if (orientation == LinearLayout.VERTICAL) {
			root.addView(handle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			root.addView(handle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// Starts closed, with the container gone and no slide animation.
		resetTo(STATE_CLOSED);
	}

	public void show() {
		root.setVisibility(View.VISIBLE);
	}

	public void hide() {
		// Closing first means a later show always comes back closed.
		resetTo(STATE_CLOSED);
		root.setVisibility(View.GONE);
	}

	/**
	 * Opens (any state but STATE_CLOSED) or closes the container; opening slides it in.
	 */
	public void setState(int newState) {
		// Captured before resetTo overwrites state. It is true only for a change away from closed,
		// so setting open while already open does not replay the slide.
		boolean opening = state == STATE_CLOSED && newState != STATE_CLOSED;
		resetTo(newState);
		if (opening) {
			// Vertical mode slides the container up from one container height below its place;
			// horizontal mode slides it in from one container width to the left. Both end at the
			// resting position after 200 ms.
			Animation slide = root.getOrientation() == LinearLayout.VERTICAL
					? new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0)
					: new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			slide.setDuration(200);
			container.startAnimation(slide);
		}
	}

	/**
	 * Sets the state at once, without animation.
	 */
	public void resetTo(int newState) {
		state = newState;
		// GONE rather than INVISIBLE, so a closed container takes no space and root shrinks to the
		// handle.
		container.setVisibility(newState != STATE_CLOSED ? View.VISIBLE : View.GONE);
	}
}
