/*
 * Captures which event type led to a screen and function, plus a payload.
 */
package com.teltanor.etrade.th.model;

import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

public final class ScreenState {
	
	public ScreenEvent.ScreenEventType source;
	public FunctionScreen screen;
	public ScreenFunction function;
	/**
	 * Left null by the constructor; callers attach any extra data afterwards.
	 */
	public Object data;
	
	public ScreenState(ScreenEvent.ScreenEventType source, FunctionScreen screen, ScreenFunction function) {
		this.source = source;
		this.screen = screen;
		this.function = function;
	}
}
