/*
 * Shows a BestFiveTick view, with its header hidden, for the starred form of the bound symbol;
 * bind clears the view and hands it the symbol, onShow calls release and onHide cancels its
 * requests.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.ItemView;
import com.teltanor.etrade.th.component.BestFiveTick;
import com.teltanor.etrade.th.model.Symbol;

public final class OddLotHolder implements ItemView {
	private BestFiveTick tick;

	private View rootView;
	private Symbol currentItem;
	private ScreenFunction page;

	public OddLotHolder(ScreenFunction screenFunction, ViewGroup container) {
		page = screenFunction;
		View mainLayout = LayoutInflater.from(page.screen2.activity).inflate(R.layout.function_2031_p2_odd_lot, container, false);
		tick = (BestFiveTick) mainLayout.findViewById(R.id.best5tick);
		tick.header.setVisibility(View.GONE);
		tick.setFunction(page);
		rootView = mainLayout;
	}

	@Override
	public View getView() {
		return rootView;
	}

	@Override
	public void bind(Symbol symbol) {
		// If withStar yields null, the view stays cleared and gets no symbol.
		if (symbol != null)
			symbol = symbol.withStar();
		currentItem = symbol;
		tick.clearData();
		if (symbol == null)
			return;
		tick.setStock(symbol);
	}

	@Override
	public void onShow() {
		tick.release();
	}

	@Override
	public void onHide() {
		tick.cancelRequests();
	}
}
