/*
 * Passes a stock picked in the search field to the dialog's listener, if one is set, then closes
 * the dialog in either case.
 */
package com.teltanor.etrade.th.component;

import com.teltanor.etrade.th.model.Symbol;

/**
 * 等到選擇股票清單出來後之動作
 */
public final class SelectListener implements DWBelongAutoCompleteTextView.StockClickListener {
	final StockSearchDialog owner;

	public SelectListener(StockSearchDialog owner) {
		this.owner = owner;
	}

	public final void onStockClick(Symbol stock) {
		if (owner.listener != null) {
			owner.listener.onStockSelected(stock);
		}
		this.owner.close();
	}
}
