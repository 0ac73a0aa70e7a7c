/*
 * Controls a floating view in a window, switching it between collapsed, half and full height with
 * matching opacity. moveTo does nothing until startDrag has set dragging. It takes the anchor's
 * current height as the ceiling, sizes the view from the requested state, fades fadeTarget and
 * hides the indicator. setHeight clamps to minHeight..maxHeight and calls updateViewLayout only on
 * a real change. hide, show and remove act only while floatView is non-null, and remove clears it.
 */
package com.teltanor.component;

import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * 浮動層, 依展開狀態調整高度及透明度
 */
public final class DragOverlay {

    private WindowManager windowManager;
    View anchorView;

    private WindowManager.LayoutParams layoutParams;
    private int[] screenLocation = new int[2];

    private int maxHeight;
    private int minHeight;
    public MyLinearLayout floatView;

    public int expandState;

    private ImageView indicator;
    private boolean dragging;

    private float fadeAlpha;
    private View fadeTarget;

    /**
     * A zero-length AlphaAnimation with fillAfter holds the view at the given alpha after it ends,
     * so opacity changes at once.
     */
    private void fadeTo(float alpha) {
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0L); // 0=instant
        animation.setFillAfter(true);
        fadeTarget.startAnimation(animation);
    }

    private void setHeight(int height) {
        if (height < minHeight) {
            height = minHeight;
        } else if (height > maxHeight) {
            height = maxHeight;
        }

        if (layoutParams.height != height) {
            layoutParams.height = height;
            windowManager.updateViewLayout(floatView, layoutParams);
        }

    }

    public void hide() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
            fadeTo(0f);
        }
    }

    public void moveTo(int newState) {
        if (!dragging) {
            return;
        }

        maxHeight = anchorView.getHeight();
        anchorView.getLocationOnScreen(screenLocation);

        float alpha;
        int height;
        // Example: with an anchor height of 800, state 1 gives 400, state 2 gives 800 and any
        // other state gives 0, which is raised to minHeight. Only state 2 is fully opaque.
        if (newState == 1) {
            height = maxHeight / 2;
            setHeight(height);
            alpha = fadeAlpha;
        } else if (newState == 2) {
            height = maxHeight;
            setHeight(height);
            alpha = 1f;
        } else {
            height = 0;
            setHeight(height);
            alpha = fadeAlpha;
        }

        fadeTo(alpha);
        expandState = newState;
        indicator.setVisibility(View.INVISIBLE);
    }

    public void remove() {
        if (floatView != null) {
            windowManager.removeView(floatView);
            floatView = null;
        }
    }

    public void show() {
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
        }
    }

    public void startDrag(int newState) {
        dragging = true;
        moveTo(newState);
    }
}
