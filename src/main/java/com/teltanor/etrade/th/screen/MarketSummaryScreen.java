/*
 * Builds a vertical stack from a quick-button function opened on tab 1, an option chain function
 * and a banner. The functions are recorded as quick buttons, option chain, banner. The views are
 * laid out as quick buttons, banner, option chain, so the chain sits at the bottom and takes the
 * leftover height.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.BannerFunction;
import com.teltanor.etrade.th.screen.function.DwStrategyQuickButtonScreen;
import com.teltanor.etrade.th.screen.function.OptionChainFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class MarketSummaryScreen extends FunctionScreen {

	public MarketSummaryScreen(Activity activity, ScreenCallback callback,
			Screen screen, int legacyId, ViewGroup frame) {
		super(activity, callback, screen, legacyId, frame);
	}

	/**
	 * Null until createView runs; getFunctions returns it directly.
	 */
	private List<ScreenFunction> items;

	@Override
	public final int getFlags() {
		return 4;
	}

	@Override
	protected final View createView() {
		items = new ArrayList<ScreenFunction>();
		LinearLayout left = new LinearLayout(activity);
		left.setOrientation(LinearLayout.VERTICAL);

		DwStrategyQuickButtonScreen c1 = new DwStrategyQuickButtonScreen(this,
				left);
		// Tab 1 is selected before the view is requested.
		c1.selectTab(1);
		items.add(c1);
		OptionChainFunction o = new OptionChainFunction(this, left);
		items.add(o);
		BannerFunction b1 = new BannerFunction(this, left);
		items.add(b1);
		left.addView(c1.notifyScreenChanged());
		left.addView(b1.notifyScreenChanged());
		// MATCH_PARENT on this last child lets the option chain fill the height not used by the
		// quick buttons and banner above it.
		left.addView(o.notifyScreenChanged(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		return left;
	}

	@Override
	protected final List<ScreenFunction> getFunctions() {
		return items;
	}

}
