/*
 * Shows a single more-menu function that fills a vertical layout and reports it as the screen's
 * only function; getFlags is fixed at 4.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.MoreMenuScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class MoreMenuPageScreen extends FunctionScreen {

	public MoreMenuPageScreen(Activity activity, ScreenCallback callback,
			Screen screen, int legacyId, ViewGroup frame) {
		super(activity, callback, screen, legacyId, frame);
	}

	/**
	 * Null until createView, after which it holds the one more-menu function.
	 */
	private List<ScreenFunction> items;

	@Override
	public final int getFlags() {
		return 4;
	}

	@Override
	protected final View createView() {
		items = new ArrayList<ScreenFunction>();

		LinearLayout menuMain = new LinearLayout(activity);
		menuMain.setOrientation(LinearLayout.VERTICAL);

		// MoreMenuScreen
		MoreMenuScreen newsView = new MoreMenuScreen(this, menuMain);
		items.add(newsView);

		// The menu view is the only child, and MATCH_PARENT on both axes lets it cover the whole
		// layout.
		menuMain.addView(newsView.notifyScreenChanged(),
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		return menuMain;
	}

	@Override
	protected final List<ScreenFunction> getFunctions() {
		return items;
	}
}
