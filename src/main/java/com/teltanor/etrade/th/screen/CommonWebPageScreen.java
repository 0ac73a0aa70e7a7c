/*
 * Hosts one common web function that fills a vertical layout. The screen fixes its background mode
 * at 8 and its flags at -1, and replaces pause handling with a call to the inherited
 * notifyScreenChanged.
 */
package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.CommonWebScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

public class CommonWebPageScreen extends FunctionScreen {

	public CommonWebPageScreen(Activity activity, ScreenCallback callback,
			Screen screen, int legacyId, ViewGroup frame) {
		super(activity, callback, screen, legacyId, frame);
	}

	/**
	 * super.onPause is not called; pausing only invokes the inherited notifyScreenChanged, and its
	 * return value is discarded.
	 */
	@Override
	public final void onPause() {
		notifyScreenChanged();
	}

	@Override
	public final int getBackgroundMode() {
		return 8;
	}

	@Override
	public final int getFlags() {
		return -1;
	}

	/**
	 * Null until createView runs; afterwards it holds the single common web function.
	 */
	private List<ScreenFunction> items;

	@Override
	protected final View createView() {
		items = new ArrayList<ScreenFunction>();

		LinearLayout menuMain = new LinearLayout(activity);
		menuMain.setOrientation(LinearLayout.VERTICAL);

		CommonWebScreen common = new CommonWebScreen(this, menuMain);
		items.add(common);
		// As the only child with MATCH_PARENT on both axes, the web view fills the whole layout.
		menuMain.addView(common.notifyScreenChanged(),
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		return menuMain;
	}

	@Override
	protected final List<ScreenFunction> getFunctions() {
		return items;
	}

}
