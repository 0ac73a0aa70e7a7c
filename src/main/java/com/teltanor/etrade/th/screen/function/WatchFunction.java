/*
 * Builds the watch quick-button strip with six toggle tabs: market, watchlist, bid, ticker, quote
 * and chart. hideKeyboard runs once from the constructor, styles every tab the same way and wires
 * each to its own open event. Unlike the other tabs, quote and chart send a payload: the PagedList
 * of symbols last received through consumeEvent on an OnStock or SaveStock event. watchData is
 * therefore the state shared between incoming events and those two click handlers, and it is null
 * until such an event arrives. selectTab lets the owner mark which tab is active.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.component.MyToggleButton;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class WatchFunction
extends ScreenFunction {
    /**
     * Written only by consumeEvent and read only by the quote and chart click handlers; the latest
     * OnStock or SaveStock payload wins.
     */
    private PagedList<Symbol> watchData;

    private MyToggleButton marketButton;
    private MyToggleButton watchlistButton;
    private MyToggleButton bidButton;
    private MyToggleButton tickerButton;
    private MyToggleButton quoteButton;
    private MyToggleButton chartButton;

    public WatchFunction(FunctionScreen screen, ViewGroup container) {
        super(screen, container);
        this.rootView3 = this.hideKeyboard();
    }

    @Override
    protected final void destroy() {

    }

    @Override
    public final void getFlags() {

    }

    @Override
    protected final void getLayoutWidth() {

    }

    // Keeps the current stock list so the quote and chart buttons can pass it on.
    @Override
    protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object object) {
        // Both event types are handled alike and reported as consumed by returning true. Every
        // other type returns false and leaves watchData unchanged.
        if (eventType == ScreenEvent.ScreenEventType.OnStock || eventType == ScreenEvent.ScreenEventType.SaveStock) {
            // The cast is unchecked for the element type. A null object clears watchData, and a
            // non-PagedList object throws ClassCastException here.
            this.watchData = (PagedList<Symbol>) object;
            return true;
        }
        return false;
    }

    /**
     * Index order is market 0, watchlist 1, bid 2, ticker 3, quote 4 and chart 5, the same order
     * in which the buttons are looked up and wired below. Out-of-range values, such as 6, leave
     * all six off and clickable. selectTab(4) resets all six, then turns quote on and makes it
     * non-clickable.
     */
    public final void selectTab(int index) {
        this.marketButton.setOnOff(false);
        this.watchlistButton.setOnOff(false);
        this.bidButton.setOnOff(false);
        this.tickerButton.setOnOff(false);
        this.quoteButton.setOnOff(false);
        this.chartButton.setOnOff(false);
        this.marketButton.setClickable(true);
        this.watchlistButton.setClickable(true);
        this.bidButton.setClickable(true);
        this.tickerButton.setClickable(true);
        this.quoteButton.setClickable(true);
        this.chartButton.setClickable(true);
        // Only one branch can match, so at most one tab ends up on after the reset above.
        if (index == 0) {
            this.marketButton.setClickable(false);
            this.marketButton.setOnOff(true);
        } else if (index == 1) {
            this.watchlistButton.setClickable(false);
            this.watchlistButton.setOnOff(true);
        } else if (index == 2) {
            this.bidButton.setClickable(false);
            this.bidButton.setOnOff(true);
        } else if (index == 3) {
            this.tickerButton.setClickable(false);
            this.tickerButton.setOnOff(true);
        } else if (index == 4) {
            this.quoteButton.setClickable(false);
            this.quoteButton.setOnOff(true);
        } else if (index == 5) {
            this.chartButton.setClickable(false);
            this.chartButton.setOnOff(true);
        }
    }

    @Override
    protected final View hideKeyboard() {
        // With attachToRoot false, container gives only layout parameters, and the view is
        // returned unattached for rootView3.
        View view = LayoutInflater.from(this.screen.activity).inflate(R.layout.function_quickbutton_watch, this.container, false);
        this.marketButton = (MyToggleButton)view.findViewById(R.id.btn_market);
        this.watchlistButton = (MyToggleButton)view.findViewById(R.id.btn_watchlist);
        this.bidButton = (MyToggleButton)view.findViewById(R.id.btn_bid);
        this.tickerButton = (MyToggleButton)view.findViewById(R.id.btn_ticker);
        this.quoteButton = (MyToggleButton)view.findViewById(R.id.btn_quote);
        this.chartButton = (MyToggleButton)view.findViewById(R.id.btn_chart);
        this.marketButton.setOnOffTextColor(-1);
        this.watchlistButton.setOnOffTextColor(-1);
        this.bidButton.setOnOffTextColor(-1);
        this.tickerButton.setOnOffTextColor(-1);
        this.quoteButton.setOnOffTextColor(-1);
        this.chartButton.setOnOffTextColor(-1);
        this.marketButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.watchlistButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.bidButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.tickerButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.quoteButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.chartButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        // Market dispatches Open2001 while watchlist dispatches Open2000. The event numbers do not
        // follow button order, so check them when rearranging tabs.
        this.marketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                WatchFunction.this.dispatchEvent(WatchFunction.this, ScreenEvent.ScreenEventType.Open2001, null);
            }
        });
        this.watchlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                WatchFunction.this.dispatchEvent(WatchFunction.this, ScreenEvent.ScreenEventType.Open2000, null);
            }
        });
        this.bidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                WatchFunction.this.dispatchEvent(WatchFunction.this, ScreenEvent.ScreenEventType.Open2033, null);
            }
        });
        this.tickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                WatchFunction.this.dispatchEvent(WatchFunction.this, ScreenEvent.ScreenEventType.Open2003, null);
            }
        });
        this.quoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Passes the current watchData reference, which may still be null if no stock
                // event has been consumed yet.
                WatchFunction.this.dispatchEvent(WatchFunction.this, ScreenEvent.ScreenEventType.Open2031_Weak, WatchFunction.this.watchData);
            }
        });
        this.chartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                WatchFunction.this.dispatchEvent(WatchFunction.this, ScreenEvent.ScreenEventType.Open2032_5000_Weak, WatchFunction.this.watchData);
            }
        });
        return view;
    }
}
