package com.teltanor.etrade.th.component;

import android.view.View;

public final class BelongSearchDialog$3 implements android.view.View.OnClickListener {
	public BelongSearchDialog$3(BelongSearchDialog d1) {
		this.d = d1;
	}

	final BelongSearchDialog d;

	@Override
	public final void onClick(View arg0) {
		// Goes through dismiss() so the search task is also cancelled, not only the window.
		this.d.dismiss();
	}
}
