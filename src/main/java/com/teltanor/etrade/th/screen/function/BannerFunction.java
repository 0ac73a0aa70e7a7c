/*
 * Wraps a banner view from the session-wide listener in a screen function. The constructor builds
 * the view from container2 through hideKeyboard. getFlags asks the same listener to remove the
 * view that notifyScreenChanged returns. consumeEvent returns false for every event.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.view.ViewGroup;

import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.screen.FunctionScreen;

/**
 * Banner functionality.
 */
public final class BannerFunction extends ScreenFunction {

	/** Constructor. */
	public BannerFunction(FunctionScreen sc, ViewGroup vg) {
		super(sc, vg);
		rootView3 = hideKeyboard();
	}

	@Override
	protected boolean consumeEvent(ScreenFunction source, ScreenEvent.ScreenEventType msg, Object data) {
		return false;
	}

	@Override
	protected View hideKeyboard() {
		return SessionState.getInstance().listener.createView(container2);
	}

	@Override
	protected void destroy() {
	}

	@Override
	protected void getLayoutWidth() {
	}

	@Override
	public void getFlags() {
		SessionState.getInstance().listener.removeView(notifyScreenChanged());
	}
}
