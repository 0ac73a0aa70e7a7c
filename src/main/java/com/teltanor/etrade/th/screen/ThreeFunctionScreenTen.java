/*
 * Builds a vertical screen from a WatchFunction tab bar, a TabbedFunctionScreen and a
 * BannerFunction. createView stores the functions in creation order in the list returned by
 * getFunctions. It adds the views as tab bar, banner and then the TabbedFunctionScreen, which
 * takes the remaining space. Flags are 0, and the layout width override returns 0.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.BannerFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.TabbedFunctionScreen;
import com.teltanor.etrade.th.screen.function.WatchFunction;

import java.util.ArrayList;
import java.util.List;

public class ThreeFunctionScreenTen extends FunctionScreen
{
	private List<ScreenFunction> functions;
	
	public ThreeFunctionScreenTen(Activity context, ScreenCallback screenCallback, Screen screen,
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
		// Tab index 3 is selected before the tab bar's view is requested.
		tabbar.selectTab(3);
		functions.add(tabbar);
		
		TabbedFunctionScreen function = new TabbedFunctionScreen(this, mainLayout);
		functions.add(function);
		
		BannerFunction itemChooser = new BannerFunction(this, mainLayout);
		functions.add(itemChooser);
		
		View view = tabbar.notifyScreenChanged();
		mainLayout.addView(view);
		
		view = itemChooser.notifyScreenChanged();
		mainLayout.addView(view);
		
		// The TabbedFunctionScreen view is added last with MATCH_PARENT, so it fills the height
		// below the bars.
		view = function.notifyScreenChanged();
		mainLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		return mainLayout;
	}

	@Override
	protected final List<ScreenFunction> getFunctions()
	{
		return functions;
	}

	@Override
	public final int getLayoutWidth()
	{
		// Width 0, as in ThreeFunctionScreenSeven. This is not the MATCH_PARENT used by Four, Five
		// and Six.
		return 0;
	}
	
}
