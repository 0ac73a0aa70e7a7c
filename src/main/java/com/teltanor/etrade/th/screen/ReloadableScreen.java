/*
 * Builds a screen holding one BidAskFunction that fills a vertical layout. createView creates the
 * function, keeps it in the list returned by getFunctions, and adds the view from its
 * notifyScreenChanged at full width and height. Pausing the screen calls the screen's own
 * notifyScreenChanged.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.BidAskFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class ReloadableScreen extends FunctionScreen
{
	private List<ScreenFunction> functions;
	
	public ReloadableScreen(Activity activity, ScreenCallback screenCallback,
			Screen screen, int id, ViewGroup layout)
	{
		super(activity, screenCallback, screen, id, layout);
	}
	
	@Override
	public final int getFlags()
	{
		return 0;
	}
	
	@Override
	protected final View createView()
	{
		// The list is rebuilt on every createView call, so getFunctions returns null until
		// createView has run.
		functions = new ArrayList<ScreenFunction>();
		
		LinearLayout mainLayout = new LinearLayout(activity);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		BidAskFunction function = new BidAskFunction(this, mainLayout);
		functions.add(function);
		
		View view = function.notifyScreenChanged();
		mainLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		return mainLayout;
	}

	@Override
	protected final List<ScreenFunction> getFunctions()
	{
		return functions;
	}
	
	@Override
	public final int getBackgroundMode()
	{
		// Fixed background mode value, shared with SingleFunctionScreenWithMode.
		return 8;
	}
	
	@Override
	public final void onPause(){
		// This calls the notifyScreenChanged that the screen inherits from FunctionScreen, not the
		// one on the BidAskFunction.
		notifyScreenChanged();
	}
}
