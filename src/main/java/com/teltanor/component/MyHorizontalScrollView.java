/*
 * Horizontal scroll view that reports attach, detach, changed layout and every scroll change to
 * one ScrollListener, and lets an extra touch listener force interception. When flagged as sitting
 * in a ViewPager and its content is wider than itself, it declines to intercept a drag pushing
 * past the start or end, leaving that drag to outer views.
 */
package com.teltanor.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {

  private ScrollListener myListener;
  private boolean putOnViewPager = false;
  private OnTouchListener touchListener;
  /**
   * Finger x recorded at touch-down; each move is compared with it, not with the previous move.
   */
  private float lastX;

  public interface ScrollListener {

    void onAttached(View view);

    void onDetached(View view);

    void onLayout();

    void onScrolled(View scrollView);
  }

  public MyHorizontalScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyHorizontalScrollView(Context context) {
    super(context);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (myListener != null) {
      myListener.onAttached(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (myListener != null) {
      myListener.onDetached(this);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Inside a ViewPager, don't intercept drags past either end so the pager can take them.
    final int action = ev.getAction();
    final float currentX = ev.getX();
    // Needs a child at index 0 once the flag is set. Example: width 400, child 1000, scrollX 600:
    // 600 + 400 reaches the end, so a leftward drag (x below lastX) is not intercepted.
    if (putOnViewPager == true && getWidth() < getChildAt(0).getWidth()) {
      if (action == MotionEvent.ACTION_MOVE) {
        if (getScrollX() <= 0 && lastX < currentX)
          return false;
        if (getScrollX() + getWidth() >= getChildAt(0).getWidth() && lastX > currentX)
          return false;
      } else if (action == MotionEvent.ACTION_DOWN) {
        lastX = currentX;
      }
    }

    // The extra listener sees the event only when the edge checks above did not return early, and
    // it can add interception but not cancel it.
    boolean intercept = super.onInterceptTouchEvent(ev);

    if (touchListener != null)
      intercept |= touchListener.onTouch(this, ev);

    return intercept;
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // The listener is told only when size or position changed.
    if (changed && myListener != null) {
      myListener.onLayout();
    }
  }

  @Override
  public void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (myListener != null) {
      myListener.onScrolled(this);
    }
  }

  public void setMyListener(ScrollListener myListener) {
    this.myListener = myListener;
  }

  public void setOnInterceptTouchListener(OnTouchListener touchListener) {
    this.touchListener = touchListener;
  }

  public void setPutOnViewPager(boolean b) {
    this.putOnViewPager = b;
  }

}
