/*
 * Screen that stacks three parts vertically: a portfolio part opened on tab 1, an account part,
 * and a banner. The account part comes last and is given the full parent size.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.AccountFunction;
import com.teltanor.etrade.th.screen.function.BannerFunction;
import com.teltanor.etrade.th.screen.function.PortfolioFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class ScreenWithBn extends FunctionScreen {
	private List<ScreenFunction> functions;
	
    // constructor
    public ScreenWithBn(Activity activity, ScreenCallback host, Screen dataStore, int type, ViewGroup container) {
        super(activity, host, dataStore, type, container);
    }

    @Override
    public final int getLayoutWidth() {
		return 0;
    }

    @Override
    public final int getFlags() {
        return 3;
    }

    @Override
    protected final View createView() {
        // The list is rebuilt on each createView, so getFunctions returns null before the first
        // call and only new parts afterwards.
        functions = new ArrayList<ScreenFunction>();

        LinearLayout view = new LinearLayout(this.activity);
        view.setOrientation(LinearLayout.VERTICAL);
        
        // PortfolioFunction
        PortfolioFunction portfolioScreen = new PortfolioFunction(this, view);
        portfolioScreen.selectTab(1);
        // List order, portfolio then account then banner, is the order in which lifecycle calls
        // reach the parts; the view order below differs.
        functions.add(portfolioScreen);
        
        AccountFunction accountScreen = new AccountFunction(this, view);
        functions.add(accountScreen);
        
        BannerFunction bannerScreen = new BannerFunction(this, view);
        functions.add(bannerScreen);

        view.addView(portfolioScreen.notifyScreenChanged());
        view.addView(bannerScreen.notifyScreenChanged());
        // Added last with MATCH_PARENT both ways, so the account part sits under the banner and
        // asks for the whole parent size.
        view.addView(accountScreen.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        return view;
    }
    
    @Override
    protected final List<ScreenFunction> getFunctions() {
        return this.functions;
    }
}
