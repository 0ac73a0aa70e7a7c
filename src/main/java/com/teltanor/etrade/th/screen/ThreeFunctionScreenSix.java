/*
 * Builds a vertical screen from a MonitorFunction tab bar, an OrderMonitorFunction and a
 * BannerFunction. createView keeps the functions in creation order in the list returned by
 * getFunctions. It adds their views as tab bar, banner and then the OrderMonitorFunction, which
 * fills the rest of the layout. Flags are 4, and the layout width is MATCH_PARENT.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.BannerFunction;
import com.teltanor.etrade.th.screen.function.MonitorFunction;
import com.teltanor.etrade.th.screen.function.OrderMonitorFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class ThreeFunctionScreenSix extends FunctionScreen
{
	private List<ScreenFunction> functions;
	
	public ThreeFunctionScreenSix(Activity context, ScreenCallback screenCallback, Screen screen,
			int id, ViewGroup layout)
	{
		super(context, screenCallback, screen, id, layout);
	}

	@Override
	public final int getFlags()
	{
		return 4;
	}

	@Override
	public final int getLayoutWidth()
	{
		// MATCH_PARENT width, the same as ThreeFunctionScreenFive.
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}
	
	@Override
	protected final View createView()
	{
		// The list is created only here, so getFunctions returns null before createView runs.
		functions = new ArrayList<ScreenFunction>();
		
		LinearLayout mainLayout = new LinearLayout(activity);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		MonitorFunction tabbar = new MonitorFunction(this, mainLayout);
		// Tab index 1 is selected before the tab bar's view is built. Five uses 0 and Seven uses
		// 2.
		tabbar.selectTab(1);
		functions.add(tabbar);
		
		OrderMonitorFunction function = new OrderMonitorFunction(this, mainLayout);
		functions.add(function);
		
		BannerFunction itemChooser = new BannerFunction(this, mainLayout);
		functions.add(itemChooser);
		
		View view = tabbar.notifyScreenChanged();
		mainLayout.addView(view);
		
		view = itemChooser.notifyScreenChanged();
		mainLayout.addView(view);
		
		// The OrderMonitorFunction view is added last with MATCH_PARENT, so it gets the height
		// left under the two bars.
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
