/*
 * Builds a vertical stack of three screen functions: a settings function opened on its first tab,
 * a function menu view and a banner. Each function is created against the same layout and recorded
 * in items. Its view is then fetched through notifyScreenChanged and appended to the stack.
 * getFunctions hands the recorded list to the inherited screen code.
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
import com.teltanor.etrade.th.screen.function.FunctionMenuView;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.etrade.th.screen.function.SettingFunction;

import java.util.ArrayList;
import java.util.List;

public class AccountScreen extends FunctionScreen {

	public AccountScreen(Activity activity, ScreenCallback callback,
			Screen screen, int legacyId, ViewGroup frame) {
		super(activity, callback, screen, legacyId, frame);
	}

	/**
	 * Filled in createView and null before it runs, so getFunctions returns null until the view
	 * has been built.
	 */
	private List<ScreenFunction> items;

	@Override
	public final int getFlags() {
		return 4;
	}

	@Override
	protected final View createView() {
		items = new ArrayList<ScreenFunction>();
		LinearLayout c = new LinearLayout(activity);
		c.setOrientation(LinearLayout.VERTICAL);

		SettingFunction sell = new SettingFunction(this, c);
		// The tab is selected before notifyScreenChanged is asked for the view.
		sell.selectTab(0);
		items.add(sell);

		FunctionMenuView segControl = new FunctionMenuView(this, c);
		items.add(segControl);

		BannerFunction b = new BannerFunction(this, c);
		items.add(b);

		// Views go in a different order from items: settings, banner, then the menu view. Adding
		// the menu view last with MATCH_PARENT lets it take the height left below the other two.
		c.addView(sell.notifyScreenChanged());
		c.addView(b.notifyScreenChanged());
		c.addView(segControl.notifyScreenChanged(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		return c;
	}

	@Override
	protected final List<ScreenFunction> getFunctions() {
		return items;
	}

}
