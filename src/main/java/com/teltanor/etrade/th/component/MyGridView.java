/*
 * GridView whose hasFocus, hasWindowFocus and isFocused always return true, so any code asking
 * sees it as focused whatever its real focus.
 */
package com.teltanor.etrade.th.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {
  public MyGridView(Context context) {
    super(context);
  }

  public MyGridView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public boolean hasFocus() {
    return true;
  }

  public boolean hasWindowFocus() {
    return true;
  }

  public boolean isFocused() {
    return true;
  }
}
