package com.teltanor.etrade.th.screen;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2.Screen;
import com.teltanor.etrade.th.screen.function.FullScreenFunction;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one full-screen function that fills a vertical layout. The screen asks for landscape
 * orientation and sets its flags to -1. During createView it calls the inherited setFocus(true,
 * false). Pausing is replaced by a call to the inherited notifyScreenChanged.
 */
public class WebViewScreen extends FunctionScreen {

	public WebViewScreen(Activity activity, ScreenCallback callback,
			Screen screen, int legacyId, ViewGroup frame) {
		super(activity, callback, screen, legacyId, frame);
	}

	/**
	 * super.onPause is not called; the inherited notifyScreenChanged runs instead and its result
	 * is discarded.
	 */
	@Override
	public final void onPause() {
		notifyScreenChanged();
	}

	@Override
	public final int getOrientation() {
		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE lets the sensor pick either landscape direction and
		// exists from Gingerbread on. Older releases fall back to fixed landscape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		} else {
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}

	@Override
	public final int getFlags() {
		return -1;
	}

	private List<ScreenFunction> items;

	@Override
	protected final View createView() {
		items = new ArrayList<ScreenFunction>();

		LinearLayout menuMain = new LinearLayout(activity);
		menuMain.setOrientation(LinearLayout.VERTICAL);
		FullScreenFunction full = new FullScreenFunction(this, menuMain);
		items.add(full);
		menuMain.addView(full.notifyScreenChanged(),
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Called after the view is attached to the layout but before the layout is returned as the
		// root.
		setFocus(true, false);
		return menuMain;
	}

	@Override
	protected final List<ScreenFunction> getFunctions() {
		return items;
	}
}
