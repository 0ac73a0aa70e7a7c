/*
 * Builds a vertical screen that stacks three functions: a watch function switched to tab 2, a
 * Function2033 page and a banner. createView creates the functions list and adds its members in a
 * fixed order, and getFunctions hands that list to the base class. getFunctions therefore returns
 * null until createView has run. The page is added last with MATCH_PARENT in both directions, so
 * it takes whatever height the watch and banner views leave.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.BannerFunction;
import com.teltanor.etrade.th.screen.function.Function2033;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.WatchFunction;

import java.util.ArrayList;
import java.util.List;

public class IndicatorScreen extends FunctionScreen {

	private List<ScreenFunction> functions;
	
	public IndicatorScreen(Activity activity, ScreenCallback callback, Screen id, int flags, ViewGroup container)
	{
		super(activity, callback, id, flags, container);
	}
	
	@Override
    public final int getFlags()
    {
	    // Always reports 0, whatever flags value was passed to the constructor.
	    return 0; 
    }

	@Override
	protected final View createView() {
		// The list is created on every createView call, so each call replaces the functions from
		// an earlier view.
		functions = new ArrayList<ScreenFunction>();
		
        final LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        
        WatchFunction watchFunction = new WatchFunction(this, view);
        watchFunction.selectTab(2);
    	functions.add(watchFunction);
    	
        {
        	Function2033 crossPage = new Function2033(this, view);
        	functions.add(crossPage);
        }
        
        {
        	BannerFunction banner = new BannerFunction(this, view);
        	functions.add(banner);
        }
        
        // banner (index 2) goes above the page (index 1), which fills the rest
        view.addView(watchFunction.notifyScreenChanged());
        // The indexes depend on the add order above (0 watch, 1 page, 2 banner). Reordering the
        // adds changes which view appears where.
        view.addView(functions.get(2).notifyScreenChanged());
        view.addView(functions.get(1).notifyScreenChanged(), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        return view;
	}
	
	@Override
	protected final List<ScreenFunction> getFunctions() {
		return functions;
	}
	

}
