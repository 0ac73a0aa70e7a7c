/*
 * Builds a vertical screen from a WatchFunction tab bar and a Function2001Pager, with no banner.
 * createView stores the two functions in the list returned by getFunctions. It adds the tab bar's
 * view and then the pager's view, which stretches over the rest of the layout. Flags are 0.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.Function2001Pager;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.WatchFunction;

import java.util.ArrayList;
import java.util.List;

public class TwoFunctionScreenOne extends FunctionScreen
{
	private List<ScreenFunction> functions;
	
	public TwoFunctionScreenOne(Activity context, ScreenCallback screenCallback, Screen screen,
			int id, ViewGroup layout)
	{
		super(context, screenCallback, screen, id, layout);
	}

	@Override
	public final int getFlags()
	{
		return 0;
	}
	
	@Override
	protected final View createView()
	{
		// The list is created only here, so getFunctions returns null before createView runs.
		functions = new ArrayList<ScreenFunction>();
		
		LinearLayout mainLayout = new LinearLayout(activity);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		
		
		WatchFunction tabbar = new WatchFunction(this, mainLayout);
		// Tab index 0 is selected before the tab bar's view is built.
		tabbar.selectTab(0);
		functions.add(tabbar);
		
		Function2001Pager function = new Function2001Pager(this, mainLayout);
		functions.add(function);
		
		View view = tabbar.notifyScreenChanged();
		mainLayout.addView(view);
		
		// The pager view is added last with MATCH_PARENT, so it fills the height under the tab
		// bar.
		view = function.notifyScreenChanged();
		mainLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		return mainLayout;
	}

	@Override
	protected final List<ScreenFunction> getFunctions()
	{
		return functions;
	}

}
