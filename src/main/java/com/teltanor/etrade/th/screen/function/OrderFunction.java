/*
 * Builds the order quick-button strip with two toggle tabs, buy/sell and order book, and no more
 * menu. hideKeyboard runs once from the constructor. It inflates and styles the tabs, sets
 * buy/sell to dispatch Open1000 and sets order book to dispatch Open1050, both with this object as
 * source and a null payload. selectTab lets the owner show which tab is current, and consumeEvent
 * takes nothing from events.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.component.MyToggleButton;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class OrderFunction
extends ScreenFunction {
    private MyToggleButton buySellButton;
    private MyToggleButton orderBookButton;

    public OrderFunction(FunctionScreen screen, ViewGroup container) {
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

    @Override
    protected final boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType eventType, Object object) {
        return false;
    }

    /**
     * Index 0 selects buy/sell and 1 selects order book; other values leave both off and
     * clickable. Each call starts from the reset state, so selectTab(0) after selectTab(1) turns
     * order book back off before buy/sell is turned on.
     */
    public final void selectTab(int index) {
        this.buySellButton.setOnOff(false);
        this.orderBookButton.setOnOff(false);
        this.buySellButton.setClickable(true);
        this.orderBookButton.setClickable(true);
        if (index == 0) {
            this.buySellButton.setClickable(false);
            this.buySellButton.setOnOff(true);
        } else if (index == 1) {
            this.orderBookButton.setClickable(false);
            this.orderBookButton.setOnOff(true);
        }
    }

    @Override
    protected final View hideKeyboard() {
        // With attachToRoot false, the container lends only layout parameters; the view is
        // returned for the constructor to store in rootView3.
        View view = LayoutInflater.from(this.screen.activity).inflate(R.layout.function_quickbutton_order, this.container, false);
        this.buySellButton = (MyToggleButton)view.findViewById(R.id.btn_buysell);
        this.orderBookButton = (MyToggleButton)view.findViewById(R.id.btn_orderbook);
        this.buySellButton.setOnOffTextColor(-1);
        this.orderBookButton.setOnOffTextColor(-1);
        this.buySellButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.orderBookButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.buySellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                OrderFunction.this.dispatchEvent(OrderFunction.this, ScreenEvent.ScreenEventType.Open1000, null);
            }
        });
        this.orderBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                OrderFunction.this.dispatchEvent(OrderFunction.this, ScreenEvent.ScreenEventType.Open1050, null);
            }
        });
        return view;
    }
}
