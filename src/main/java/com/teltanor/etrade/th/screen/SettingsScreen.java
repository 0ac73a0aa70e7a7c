/*
 * Shows a single order-setting function that fills a vertical layout. No flags or background
 * overrides are given, so the inherited values apply.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.OrderSettingFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class SettingsScreen extends FunctionScreen {

	public SettingsScreen(Activity activity, ScreenCallback callback,
			Screen screen, int legacyId, ViewGroup frame) {
		super(activity, callback, screen, legacyId, frame);
	}

	/**
	 * Null until createView; then it holds the one order-setting function.
	 */
	private List<ScreenFunction> items;

	@Override
	protected final View createView() {
		items = new ArrayList<ScreenFunction>();
		LinearLayout c = new LinearLayout(activity);
		c.setOrientation(LinearLayout.VERTICAL);

		OrderSettingFunction orderSetting = new OrderSettingFunction(this, c);
		items.add(orderSetting);

		// As the sole child with MATCH_PARENT on both axes, the settings view fills the layout.
		c.addView(orderSetting.notifyScreenChanged(), LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		return c;
	}

	@Override
	protected final List<ScreenFunction> getFunctions() {
		return items;
	}

}
