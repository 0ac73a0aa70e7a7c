/*
 * Screen that stacks a watch part opened on tab 5, a banner, and a quote chart part that is given
 * the full parent size. Width comes from the base class.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.BannerFunction;
import com.teltanor.etrade.th.screen.function.QuoteChartScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.WatchFunction;

import java.util.ArrayList;
import java.util.List;

public class ScreenWithBs extends FunctionScreen {
	private List<ScreenFunction> functions;
	
    // constructor
    public ScreenWithBs(Activity activity, ScreenCallback host, Screen dataStore, int type, ViewGroup container) {
        super(activity, host, dataStore, type, container);
    }

    @Override
    public final int getFlags() {
        return 0;
    }

    @Override
    protected final View createView() {
        // The list is rebuilt on each createView, so getFunctions returns null before the first
        // call and only new parts afterwards.
        functions = new ArrayList<ScreenFunction>();

        LinearLayout view = new LinearLayout(this.activity);
        view.setOrientation(LinearLayout.VERTICAL);
        
        // Watch Function
        WatchFunction watchScreen = new WatchFunction(this, view);
    	watchScreen.selectTab(5);
        // List order, watch then chart then banner, is the order in which lifecycle calls reach
        // the parts; the view order below differs.
        functions.add(watchScreen);
        
        // Quote chart Function
        QuoteChartScreen quoteChartScreen = new QuoteChartScreen(this, view);
        functions.add(quoteChartScreen);
        
        BannerFunction bannerScreen = new BannerFunction(this, view);
        functions.add(bannerScreen);

        view.addView(watchScreen.notifyScreenChanged());
        view.addView(bannerScreen.notifyScreenChanged());
        // Added last with MATCH_PARENT both ways, so the chart sits under the banner and asks for
        // the whole parent size.
        view.addView(quoteChartScreen.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        return view;
    }
    
    @Override
    protected final List<ScreenFunction> getFunctions() {
        return this.functions;
    }
}
