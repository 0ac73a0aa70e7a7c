/*
 * Builds a vertical stack from a quick-button function opened on tab 2, a strategy detail function
 * and a banner. All three are recorded in items in creation order. Their views are placed as quick
 * buttons, banner, then detail, so the detail view comes last and fills the remaining height.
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
import com.teltanor.etrade.th.screen.function.DwStrategyDetailScreen;
import com.teltanor.etrade.th.screen.function.DwStrategyQuickButtonScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class MarketSummaryAltScreen extends FunctionScreen {

	public MarketSummaryAltScreen(Activity activity, ScreenCallback callback,
			Screen screen, int legacyId, ViewGroup frame) {
		super(activity, callback, screen, legacyId, frame);
	}

	/**
	 * Null until createView; getFunctions returns it as is.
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
		// The tab is chosen before notifyScreenChanged produces the view.
		c1.selectTab(2);
		items.add(c1);
		DwStrategyDetailScreen o = new DwStrategyDetailScreen(this, left);
		items.add(o);
		BannerFunction b1 = new BannerFunction(this, left);
		items.add(b1);
		left.addView(c1.notifyScreenChanged());
		left.addView(b1.notifyScreenChanged());
		// Only this last child is given MATCH_PARENT. The two views above it keep wrapped heights
		// and the detail view takes what is left.
		left.addView(o.notifyScreenChanged(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		return left;
	}

	@Override
	protected final List<ScreenFunction> getFunctions() {
		return items;
	}

}
