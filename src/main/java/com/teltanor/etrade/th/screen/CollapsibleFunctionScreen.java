/*
 * Builds a vertical screen from a WatchFunction tab bar, a BannerFunction and a ChartFunction, and
 * collapses it around the chart when the orientation changes. createView fills the functions list
 * and adds each function's view to the layout. setFocus then walks that list: it sets the chart's
 * active state and hides or shows every other function's view. onConfigurationChanged turns the
 * new orientation into a setFocus call. The list is filled only in createView, so setFocus needs
 * createView to have run first.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.BannerFunction;
import com.teltanor.etrade.th.screen.function.ChartFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.WatchFunction;

import java.util.ArrayList;
import java.util.List;

public class CollapsibleFunctionScreen extends FunctionScreen
{
	private List<ScreenFunction> functions;
	
	public CollapsibleFunctionScreen(Activity context,
			ScreenCallback screenCallback, Screen screen, int id, ViewGroup layout)
	{
		super(context, screenCallback, screen, id, layout);
	}
	
	@Override
	public final void setFocus(boolean focus, boolean refresh)
	{
		super.setFocus(focus, refresh);
		// Focus true sets the chart active and the other functions' views to GONE. Focus false
		// sets the chart inactive and shows the others again.
		for(ScreenFunction function : functions)
		{
			if(function instanceof ChartFunction)
				function.setActive(focus);
			else
				function.notifyScreenChanged().setVisibility(focus? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		// Any orientation other than landscape or portrait leaves the focus unchanged. The focus
		// change is applied before the base class sees the new configuration.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			this.setFocus(true, true);
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			this.setFocus(false, true);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final int getFlags()
	{
		return 0;
	}
	
	@Override
	public final int getOrientation()
	{
		// FILL_PARENT is the older Android name for MATCH_PARENT, so this is the same value as
		// MATCH_PARENT.
		return ViewGroup.LayoutParams.FILL_PARENT;
	}
	
	@Override
	protected final View createView()
	{
		functions = new ArrayList<ScreenFunction>();
		
		LinearLayout mainLayout = new LinearLayout(activity);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		WatchFunction tabbar = new WatchFunction(this, mainLayout);
		// Tab index 5 is chosen before the tab bar's view is requested below.
		tabbar.selectTab(5);
		functions.add(tabbar);
		
		ChartFunction function = new ChartFunction(this, mainLayout);
		functions.add(function);
		
		BannerFunction itemChooser = new BannerFunction(this, mainLayout);
		functions.add(itemChooser);
		
		// Views are added as tab bar, banner, chart, which is not the list order. The chart is
		// added last with MATCH_PARENT, so in the vertical layout it takes the height left over
		// after the two bars.
		View view = tabbar.notifyScreenChanged();
		mainLayout.addView(view);
		
		view = itemChooser.notifyScreenChanged();
		mainLayout.addView(view);
		
		view = function.notifyScreenChanged();
		mainLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// This runs after all three functions are in the list, so setFocus can walk it. It passes
		// refresh false while the view is still being built.
		if(this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.setFocus(true, false);
		
		return mainLayout;
	}

	@Override
	protected final List<ScreenFunction> getFunctions()
	{
		return functions;
	}

}
