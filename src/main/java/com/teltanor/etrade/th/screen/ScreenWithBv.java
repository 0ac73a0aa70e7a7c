/*
 * Screen holding a single chart setting part that fills its layout. Unlike the base class, pausing
 * it asks the host to close it instead of calling into the part.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.ChartSettingScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class ScreenWithBv extends FunctionScreen {
	private List<ScreenFunction> functions;

	// constructor
	public ScreenWithBv(Activity activity, ScreenCallback host, Screen dataStore, int type, ViewGroup container) {
		super(activity, host, dataStore, type, container);
	}

	@Override
	public final int getFlags() {
		return 0;
	}

	@Override
	protected final View createView() {
		// The list is built here, so getFunctions returns null until createView has run.
		functions = new ArrayList<ScreenFunction>();

		LinearLayout view = new LinearLayout(this.activity);
		view.setOrientation(LinearLayout.VERTICAL);

		// ChartSetting
		ChartSettingScreen chartSettingScreen = new ChartSettingScreen(this, view);
		functions.add(chartSettingScreen);

		view.addView(chartSettingScreen.notifyScreenChanged(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		return view;
	}

	@Override
	protected final List<ScreenFunction> getFunctions() {
		return this.functions;
	}

	@Override
	public final void onPause() {
		// This replaces the base loop over the parts, so the chart setting part gets no call from
		// onPause; the host's closeScreen is called instead.
		this.notifyScreenChanged();
	}

	@Override
	public final int getBackgroundMode() {
		return 8;
	}

}
