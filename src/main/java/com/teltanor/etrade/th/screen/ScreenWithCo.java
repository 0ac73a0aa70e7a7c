/*
 * Screen that stacks a quick-button part opened on tab 0, a banner, and a warrant strategy part
 * that is given the full parent size. Width comes from the base class.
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
import com.teltanor.etrade.th.screen.function.DwStrategyQuickButtonScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.WarrantStrategyFunction;

import java.util.ArrayList;
import java.util.List;

public class ScreenWithCo extends FunctionScreen {
	private List<ScreenFunction> functions;

    // constructor
    public ScreenWithCo(Activity activity, ScreenCallback host, Screen dataStore, int type, ViewGroup container) {
        super(activity, host, dataStore, type, container);
    }

    @Override
    public final int getFlags() {

        return 4;
    }

    @Override
    protected final View createView() {
        // The list is rebuilt on each createView, so getFunctions returns null before the first
        // call and only new parts afterwards.
        functions = new ArrayList<ScreenFunction>();
        
        LinearLayout view = new LinearLayout(this.activity);
        view.setOrientation(LinearLayout.VERTICAL);
        
        DwStrategyQuickButtonScreen quickScreen = new DwStrategyQuickButtonScreen(this, view);
        quickScreen.selectTab(0);
        // List order, quick buttons then warrant strategy then banner, is the order in which
        // lifecycle calls reach the parts; the view order below differs.
        functions.add(quickScreen);
        
        WarrantStrategyFunction warrantQuickScreen = new WarrantStrategyFunction(this, view);
        functions.add(warrantQuickScreen);
        
        BannerFunction bannerScreen = new BannerFunction(this, view);
        functions.add(bannerScreen);

        view.addView(quickScreen.notifyScreenChanged());
        view.addView(bannerScreen.notifyScreenChanged());
        // Added last with MATCH_PARENT both ways, so the warrant part sits under the banner and
        // asks for the whole parent size.
        view.addView(warrantQuickScreen.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        return view;
    }

    @Override
    protected final List<ScreenFunction> getFunctions() {
        return this.functions;
    }

}
