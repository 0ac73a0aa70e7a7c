/*
 * Button click handler that closes the owning StockSearchDialog, dismissing its dialog and
 * resetting the search field's query.
 */
package com.teltanor.etrade.th.component;

import android.view.View;

/**
 * 交給StockSearchDialog的close()去釋放資源
 */
public final class DismissClickListener implements View.OnClickListener {
	final StockSearchDialog owner;

	public DismissClickListener(StockSearchDialog owner) {
		this.owner = owner;
	}

	public final void onClick(View v) {
		this.owner.close();
	}
}
