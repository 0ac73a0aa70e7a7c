package com.teltanor.etrade.th.screen.function;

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

}
