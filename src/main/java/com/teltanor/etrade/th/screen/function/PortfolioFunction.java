/*
 * Builds the portfolio quick-button strip with two toggle tabs, portfolio and deal summary. The
 * constructor inflates the layout once through hideKeyboard and keeps it in rootView3. The tabs
 * dispatch Open3000 and Open3001 respectively, each with this object as source and no payload.
 * selectTab marks one tab as active and disables clicks on it, and consumeEvent declines every
 * event.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.component.MyToggleButton;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.screen.FunctionScreen;

public final class PortfolioFunction
extends ScreenFunction {
    private MyToggleButton portfolioButton;
    private MyToggleButton dealSummaryButton;

    public PortfolioFunction(FunctionScreen screen, ViewGroup container) {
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
     * Index 0 maps to portfolio and 1 to deal summary; anything else, such as -1 or 2, ends with
     * neither tab on and both clickable. selectTab(1) runs as follows: both tabs go off and
     * clickable, then deal summary is set non-clickable and on.
     */
    public final void selectTab(int index) {
        this.portfolioButton.setOnOff(false);
        this.dealSummaryButton.setOnOff(false);
        this.portfolioButton.setClickable(true);
        this.dealSummaryButton.setClickable(true);
        if (index == 0) {
            this.portfolioButton.setClickable(false);
            this.portfolioButton.setOnOff(true);
        } else if (index == 1) {
            this.dealSummaryButton.setClickable(false);
            this.dealSummaryButton.setOnOff(true);
        }
    }

    @Override
    protected final View hideKeyboard() {
        View view = LayoutInflater.from(this.screen.activity).inflate(R.layout.function_quickbutton_port, this.container, false);
        // Each lookup depends on the function_quickbutton_port layout containing that id as a
        // MyToggleButton; otherwise the cast or a later call throws.
        this.portfolioButton = (MyToggleButton)view.findViewById(R.id.btn_portfolio);
        this.dealSummaryButton = (MyToggleButton)view.findViewById(R.id.btn_deal_summary);
        this.portfolioButton.setOnOffTextColor(-1);
        this.dealSummaryButton.setOnOffTextColor(-1);
        this.portfolioButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.dealSummaryButton.setBackgroundResources(R.drawable.tab_select, R.drawable.tab_unselect);
        this.portfolioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PortfolioFunction.this.dispatchEvent(PortfolioFunction.this, ScreenEvent.ScreenEventType.Open3000, null);
            }
        });
        this.dealSummaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PortfolioFunction.this.dispatchEvent(PortfolioFunction.this, ScreenEvent.ScreenEventType.Open3001, null);
            }
        });
        return view;
    }
}
