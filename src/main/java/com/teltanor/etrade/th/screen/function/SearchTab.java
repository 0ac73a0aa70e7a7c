package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.model.NamedRef;

/**
 * Base for the tabs in SearchScreen; start() is called on selection, stop() on leaving,
 * canGoBack() on back.
 */
public abstract class SearchTab {

    public final int pageSize;
    ScreenFunction screen;
    ScreenFunction handler;

    public SearchTab(ScreenFunction screen) {
        // Fixed page size of 50 for every tab.
        pageSize = 50;
        this.screen = screen;
        this.handler = screen;
    }

    public abstract void start();

    public abstract void stop();

    public abstract boolean canGoBack();

    // Pages hosted by MarketFunction2 show the list a NamedRef names and take its events.
    public void bind(NamedRef ref) {
    }

    public boolean onEvent(ScreenEventType type, Object data) {
        return false;
    }

}
