/*
 * Shows one button inside a horizontal bar that can be tapped or dragged sideways. While switched
 * on, a touch-down copies the button's drawing into a non-touchable overlay window and hides the
 * real button. Each move then shifts that overlay with the finger. Reaching either edge of the bar
 * reports onMoveLeft or onMoveRight and schedules a reset, while lifting or cancelling resets at
 * once. The reset removes the overlay and restores the button, and downX set back to -1 tells
 * later move events that no drag is in progress.
 */
package com.teltanor.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MoveSwitcher extends LinearLayout {

	/**
	 * onClick comes from the button's own click handling; the move callbacks come from handleMove
	 * when the dragged copy reaches an edge.
	 */
	public static interface OnActionListener {

		void onClick();

		void onMoveLeft();

		void onMoveRight();

	}

	private Button switchButton;
	private OnActionListener actionListener;
	private boolean switchOn;

	/**
	 * Gap in pixels kept between the dragged copy and the bar edge, also added to the button's
	 * side margins in setSwitchOn.
	 */
	private int edgeMargin = 1;
	/**
	 * Raw screen x of the touch-down; -1 means no drag is active.
	 */
	private int downX = -1;
	private WindowManager windowManager;
	/**
	 * Rebuilt on each touch-down and moved by handleMove, so it is only meaningful while
	 * floatingView is set.
	 */
	private WindowManager.LayoutParams floatingParams;
	/**
	 * 30 dp converted to pixels; used as the button's side margins and, halved, as the drag
	 * distance that makes the bar take over the gesture.
	 */
	private int handleWidth;
	private View floatingView;

	public MoveSwitcher(Context context) {
		super(context);
		init();
	}

	public MoveSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Moves the overlay by the finger's travel since touch-down and returns whether an edge was
	 * hit. Example: button at window x 100, downX 300, currentX 340 gives newX 140. On an edge hit
	 * the reset is scheduled 100 ms later, but resetDelayed clears downX at once, so further moves
	 * are ignored until the next touch-down.
	 */
	private boolean handleMove(int currentX) {
		int[] xy = new int[2];
		switchButton.getLocationInWindow(xy);
		Rect switchBoundary = new Rect();
		getGlobalVisibleRect(switchBoundary);
		int newX = xy[0] + currentX - downX;
		boolean scrolling = false;
		int direction = 0; // left -1, right 1, middle 0
		// The left test compares the copy's left side with the bar's left edge; the right test
		// adds the button width so the copy's right side is checked, and either way the copy is
		// pinned edgeMargin inside.
		if (newX <= switchBoundary.left) {
			newX = (switchBoundary.left + edgeMargin);
			direction = -1;
		} else if (newX + switchButton.getWidth() >= switchBoundary.right) {
			newX = switchBoundary.right - switchButton.getWidth() - edgeMargin;
			direction = 1;
		}
		floatingParams.x = newX;
		// Applied before the callbacks, so the copy is drawn at the pinned spot when an edge is
		// reached.
		windowManager.updateViewLayout(floatingView, floatingParams);

		if (direction == -1) {
			scrolling = true;
			resetDelayed(100);
			if (actionListener != null) {
				actionListener.onMoveLeft();
			}
		} else if (direction == 1) {
			scrolling = true;
			resetDelayed(100);
			if (actionListener != null) {
				actionListener.onMoveRight();
			}
		}

		return scrolling;
	}

	private void init() {
		handleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getContext().getResources()
				.getDisplayMetrics());
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		switchButton = new Button(getContext());
		switchButton.setBackgroundResource(AppResources.ChartIcons.switcher_bar);

		switchButton.setTextColor(0xFF303030);
		switchButton.setSingleLine();
		switchButton.setPadding(0, 0, 0, 0);

		switchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					actionListener.onClick();
				}
			}
		});

		// Called before addView so the button already carries its margin layout params when it is
		// added.
		setSwitchOn(true);

		addView(switchButton);
	}

	/**
	 * Clears downX immediately, while removing the overlay and restoring the button wait for the
	 * timeout; with 0 they still run on a later message-queue pass, not inline.
	 */
	private void resetDelayed(int timeout) {
		downX = -1;
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (floatingView != null) {
					windowManager.removeViewImmediate(floatingView);
					floatingView = null;
				}
				switchButton.setPressed(false);
				switchButton.setVisibility(View.VISIBLE);

			}
		}, timeout);
	}

	public final void setLargeText() {
		switchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When off, touches go straight to the button, so only taps work.
		if (!switchOn) {
			return false;
		}

		final int action = event.getAction();
		final int x = (int) event.getRawX(), y = (int) event.getRawY();
		boolean intercept = false;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A hidden button starts no drag; downX stays -1 so moves are ignored.
			if (!switchButton.isShown())
				break;

			this.downX = x;
			switchButton.setPressed(true);
			switchButton.buildDrawingCache();
			final Bitmap bm = switchButton.getDrawingCache();
			final int[] xy = new int[2];
			switchButton.getLocationInWindow(xy);

			floatingParams = new WindowManager.LayoutParams();
			floatingParams.gravity = Gravity.TOP | Gravity.LEFT;
			floatingParams.x = xy[0];
			floatingParams.y = xy[1];
			floatingParams.height = -2;
			floatingParams.width = -2;
			// Not touchable and not focusable, so the overlay never takes touches or focus from
			// this window; TOP|LEFT gravity makes x and y offsets from the top-left corner.
			floatingParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			floatingParams.format = PixelFormat.TRANSLUCENT;
			floatingParams.windowAnimations = 0;

			ImageView iv = new ImageView(getContext());
			iv.setImageBitmap(bm);
			// Any earlier overlay is removed first so at most one exists.
			if (floatingView != null) {
				windowManager.removeViewImmediate(floatingView);
			}
			windowManager.addView(iv, floatingParams);
			floatingView = iv;

			// Hiding is posted, so the real button disappears on a later pass, after the overlay
			// window has been added.
			MoveSwitcher.this.post(new Runnable() {

				@Override
				public void run() {
					switchButton.setVisibility(View.INVISIBLE);
				}
			});
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			resetDelayed(0);
			break;
		case MotionEvent.ACTION_MOVE:
			if (downX != -1 && floatingView != null) {
				// Takes the gesture from the button once an edge is hit or the finger has
				// travelled more than half of handleWidth (15 dp) either way; later moves then
				// arrive in onTouchEvent.
				intercept = handleMove(x) || Math.abs(downX - x) > (handleWidth / 2);
			}
			break;
		}

		return intercept;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// A changed layout moves the bar, so an overlay placed with the old coordinates is
		// dropped.
		if (changed) {
			resetDelayed(0);
		}
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int x = (int) event.getRawX(), y = (int) event.getRawY();

		if (action == MotionEvent.ACTION_MOVE) {
			if (downX != -1 && floatingView != null) {
				handleMove(x);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			resetDelayed(0);
		}

		return true;
	}

	public void setButtonBackgroundResource(int resid) {
		switchButton.setBackgroundResource(resid);
	}

	public void setOnActionListener(OnActionListener l) {
		this.actionListener = l;
	}

	public void setSwitchOn(boolean b) {
		this.switchOn = b;
		LinearLayout.LayoutParams lp;
		// On gives the bar background plus side margins of handleWidth + edgeMargin at each end;
		// off drops background and padding so the button fills the bar.
		if (b) {
			setBackgroundResource(AppResources.ChartIcons.bar_bg);

			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.leftMargin = handleWidth + edgeMargin;
			lp.rightMargin = handleWidth + edgeMargin;

		} else {
			setPadding(0, 0, 0, 0);
			setBackgroundDrawable(null);

			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}

		switchButton.setLayoutParams(lp);
	}

	public void setText(String text) {
		switchButton.setText(text);
	}

	public void setTextColor(int color) {
		switchButton.setTextColor(color);
	}

}
