package com.teltanor.etrade.th.component;

import android.view.View;

public final class BelongSearchDialog$2 implements android.view.View.OnClickListener {
	public BelongSearchDialog$2(BelongSearchDialog d1) {
		this.d = d1;
	}

	final BelongSearchDialog d;

	@Override
	public final void onClick(View arg0) {
		// Runs a lookup on the current text; searchField must still be set when the button fires.
		this.d.searchField.lookupSymbol();
	}
}
