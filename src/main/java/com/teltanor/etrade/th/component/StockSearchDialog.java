package com.teltanor.etrade.th.component;

import android.app.AlertDialog;
import android.content.Context;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

/**
 * Holds a search dialog and its autocomplete view. close() is the single place that releases both.
 */
public final class StockSearchDialog {
	public ScreenFunction context;
	public AlertDialog dialog;
	public DWBelongAutoCompleteTextView searchView;

	public OnStockSelectedListener listener;

	public StockSearchDialog(ScreenFunction function) {
		this.context = function;
	}

	public final Context getContext() {
		return this.context.screen2.activity;
	}

	/**
	 * Safe to call more than once. Both fields are set to null, so later calls do nothing.
	 */
	public final void close() {
		if (this.dialog != null) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			this.dialog = null;
		}

		if (this.searchView != null) {
			// Does the same work as release() on the view: stops queued filtering and cancels the
			// pending query.
			this.searchView.filterSuppressed = true;
			this.searchView.dismissDropDown();
			if (this.searchView.stockQuery != null) {
				this.searchView.stockQuery.reset();
				this.searchView.stockQuery = null;
			}
			this.searchView = null;
		}
	}

	public interface OnStockSelectedListener {
		void onStockSelected(Symbol stock);
	}
}
