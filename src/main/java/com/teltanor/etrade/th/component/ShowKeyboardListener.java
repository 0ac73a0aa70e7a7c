/*
 * When the search dialog is shown, asks the input method manager to open the soft keyboard for the
 * dialog's search field, using an implicit request rather than a forced one.
 */
package com.teltanor.etrade.th.component;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

public final class ShowKeyboardListener implements DialogInterface.OnShowListener {
	final StockSearchDialog owner;

	public ShowKeyboardListener(StockSearchDialog owner) {
		this.owner = owner;
	}

	public final void onShow(DialogInterface dialog) {
		InputMethodManager imm = (InputMethodManager)owner.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this.owner.searchView, InputMethodManager.SHOW_IMPLICIT);
	}
}
