/*
 * Shows a single ClickTarget view full-screen inside a FrameLayout when a ShowOnFullScreen event
 * arrives. getFlags later detaches that view and invokes its listener with it.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.model.ClickTarget;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class FullScreenFunction extends ScreenFunction {
  private FrameLayout frameLayout;
  private ClickTarget container;

  public FullScreenFunction(FunctionScreen screen, ViewGroup parent) {
    super(screen, parent);
    this.rootView3 = hideKeyboard();
  }
  
  @Override
  protected void getLayoutWidth() {}
  
  @Override
  protected void destroy() {}

  @Override
  protected View hideKeyboard() {
    frameLayout = new FrameLayout(screen2.activity);
    return frameLayout;
  }
  
  @Override
  public void getFlags() {
    // container is not cleared afterwards, so a second call fires the listener again.
    if (container != null) {
      final ViewGroup parent = (ViewGroup) container.view.getParent();
      if (parent != null) parent.removeView(container.view);
      container.listener.onClick(container.view);
    }
  }
  
  //
  // Event Receivers
  //
  
  @Override
  protected boolean consumeEvent(ScreenFunction from, ScreenEventType action, Object data) {
    if (action == ScreenEventType.ShowOnFullScreen) {
      container = (ClickTarget) data;
      // The previous full-screen view is dropped first, so a null ClickTarget just empties the
      // frame.
      frameLayout.removeAllViews();
      if (container != null) {
        // Android refuses to add a view that already has a parent, so it is detached from its old
        // parent first.
        final ViewGroup parent = (ViewGroup) container.view.getParent();
        if (parent != null) parent.removeView(container.view);
        container.screen = screen2;
        frameLayout.addView(container.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }
      return true;
      
    } else {
      return false;
    }
  }
  
}
