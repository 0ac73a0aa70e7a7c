/*
 * Builds a screen that holds only a PasswordChangeFunction, stretched across a vertical layout.
 * createView creates the function, keeps it in the list returned by getFunctions, and adds the
 * view that its notifyScreenChanged returns. Flags, background mode and width are not overridden
 * here, so they come from FunctionScreen.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.PasswordChangeFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class SingleFunctionScreen extends FunctionScreen
{
	private List<ScreenFunction> functions;
	
	public SingleFunctionScreen(Activity context, ScreenCallback screenCallback, Screen screen,
			int id, ViewGroup layout)
	{
		super(context, screenCallback, screen, id, layout);
	}
	
	@Override
	protected final View createView()
	{
		// The list is created only here, so getFunctions returns null before createView runs.
		functions = new ArrayList<ScreenFunction>();
		
		LinearLayout mainLayout = new LinearLayout(activity);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		PasswordChangeFunction function = new PasswordChangeFunction(this, mainLayout);
		functions.add(function);
		
		View view = function.notifyScreenChanged();
		// MATCH_PARENT in both directions lets the single function take the whole layout.
		mainLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		return mainLayout;
	}

	@Override
	protected final List<ScreenFunction> getFunctions()
	{
		return functions;
	}
}
