/*
 * Pairs a view with the listener to invoke on its click; the constructor leaves the screen field
 * null.
 */
package com.teltanor.etrade.th.model;

import android.view.View;

import com.teltanor.etrade.th.screen.FunctionScreen;

public final class ClickTarget {

	public View view;

	public ClickListener listener;
	public FunctionScreen screen;

	public ClickTarget(View view, ClickListener listener) {
		this.view = view;
		this.listener = listener;
	}

	public interface ClickListener {
		void onClick(View view);
	}

}
