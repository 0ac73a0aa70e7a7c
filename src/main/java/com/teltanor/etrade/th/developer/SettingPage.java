/*
 * Base for a settings tab: subclasses supply the view and the title, and getView builds the view
 * on the first call and returns that same instance afterwards, which the pager adapter relies on
 * for identity checks.
 */
package com.teltanor.etrade.th.developer;

import android.view.View;

public abstract class SettingPage {
   View view;

   public abstract View createView();

   public abstract String getTitle();

   public final View getView() {
      if (view == null) {
         view = createView();
      }
      return view;
   }
}
