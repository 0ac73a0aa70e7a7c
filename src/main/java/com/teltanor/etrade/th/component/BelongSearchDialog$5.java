package com.teltanor.etrade.th.component;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

public final class BelongSearchDialog$5 implements android.content.DialogInterface.OnShowListener {
	public BelongSearchDialog$5(BelongSearchDialog d1) {
		this.d = d1;
	}

	final BelongSearchDialog d;

	@Override
	public final void onShow(DialogInterface dialog) {
		// Open the keyboard once the search field is laid out
		this.d.searchField.post(new Runnable() {
			@Override
			public final void run() {
				((InputMethodManager) d.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE)).showSoftInput(d.searchField,
						InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
}
