package com.teltanor.etrade.th.component;

import com.teltanor.etrade.th.model.Symbol;

public final class BelongSearchDialog$1 implements SFuturesBelongAutoCompleteTextView.OnStockClickListener {
	public BelongSearchDialog$1(BelongSearchDialog d) {
		this.d = d;
	}

	final BelongSearchDialog d;

	@Override
	public final void onStockClick(Symbol stock) {
		if (this.d.listener != null) {
			this.d.listener.onSelect(stock);
		}
		this.d.dismiss();
	}
}
