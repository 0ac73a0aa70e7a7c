/*
 * Builds a screen around one FavoriteEditScreen function that fills a vertical layout. It
 * overrides flags to 4 and background mode to 8. createView creates the function, keeps it in the
 * list returned by getFunctions, and adds the view from its notifyScreenChanged at full size.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.FavoriteEditScreen;

import java.util.ArrayList;
import java.util.List;

public class SingleFunctionScreenWithMode extends FunctionScreen
{
	private List<ScreenFunction> functions;
	
	public SingleFunctionScreenWithMode(Activity context, ScreenCallback screenCallback, Screen screen,
			int id, ViewGroup layout)
	{
		super(context, screenCallback, screen, id, layout);
	}

	@Override
	public final int getFlags()
	{
		// Same flags value as ThreeFunctionScreenOne, Two, Three, Five, Six and Seven.
		return 4;
	}

	@Override
	public final int getBackgroundMode()
	{
		return 8;
	}
	
	@Override
	protected final View createView()
	{
		// The list is created only here, so getFunctions returns null before createView runs.
		functions = new ArrayList<ScreenFunction>();
		
		LinearLayout mainLayout = new LinearLayout(activity);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		FavoriteEditScreen functionPager = new FavoriteEditScreen(this, mainLayout);
		functions.add(functionPager);
		
		View view = functionPager.notifyScreenChanged();
		// This is the only child, so MATCH_PARENT gives it the whole layout.
		mainLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		return mainLayout;
	}

	@Override
	protected final List<ScreenFunction> getFunctions()
	{
		return functions;
	}
}
