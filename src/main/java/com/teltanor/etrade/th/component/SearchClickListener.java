/*
 * Button click handler that starts a search on the owning StockSearchDialog's current search
 * field.
 */
package com.teltanor.etrade.th.component;

import android.view.View;

public final class SearchClickListener implements View.OnClickListener {
	final StockSearchDialog owner;

	public SearchClickListener(StockSearchDialog owner) {
		this.owner = owner;
	}

	public final void onClick(View v) {
		owner.searchView.search();
	}
}
