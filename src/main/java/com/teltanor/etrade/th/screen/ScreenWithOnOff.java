/*
 * Screen that stacks an alert quick-button part, a banner, and a condition alert part that is
 * given the full parent size. Its layout width is MATCH_PARENT rather than the base value.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.AlertQuickButtonScreen;
import com.teltanor.etrade.th.screen.function.BannerFunction;
import com.teltanor.etrade.th.screen.function.ConditionAlertScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class ScreenWithOnOff extends FunctionScreen {
	private List<ScreenFunction> functions;
	
    // constructor
    public ScreenWithOnOff(Activity activity, ScreenCallback host, Screen dataStore, int type, ViewGroup container) {
        super(activity, host, dataStore, type, container);
    }

    @Override
    public final int getLayoutWidth() {
    	return LayoutParams.MATCH_PARENT; 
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

        AlertQuickButtonScreen quickScreen = new AlertQuickButtonScreen(this, view);
        // The four toggle calls run in order, so the last two decide the result: the toggle ends
        // switched on and not clickable.
        quickScreen.alertToggle.setOnOff(false);
        quickScreen.alertToggle.setClickable(true);
        quickScreen.alertToggle.setClickable(false);
        quickScreen.alertToggle.setOnOff(true);
        // List order, quick buttons then condition alert then banner, is the order in which
        // lifecycle calls reach the parts; the view order below differs.
        functions.add(quickScreen);

        ConditionAlertScreen conditionScreen = new ConditionAlertScreen(this, view);
        functions.add(conditionScreen);
        
        BannerFunction bannerScreen = new BannerFunction(this, view);
        functions.add(bannerScreen);

        view.addView(quickScreen.notifyScreenChanged());
        view.addView(bannerScreen.notifyScreenChanged());
        // Added last with MATCH_PARENT both ways, so the condition part sits under the banner and
        // asks for the whole parent size.
        view.addView(conditionScreen.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        return view;
    }
    
    @Override
    protected final List<ScreenFunction> getFunctions() {
        return this.functions;
    }

}
