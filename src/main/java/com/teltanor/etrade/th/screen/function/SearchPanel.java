/*
 * Abstract base for a panel that builds its view inside a container and reacts to being shown.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.view.ViewGroup;

public abstract class SearchPanel {

    ScreenFunction screen;

    public SearchPanel(ScreenFunction screen) {
        this.screen = screen;
    }

    public abstract View createView(ViewGroup container);

    public abstract void onShow();

}
