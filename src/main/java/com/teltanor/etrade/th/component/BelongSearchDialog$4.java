package com.teltanor.etrade.th.component;

import android.content.DialogInterface;

public final class BelongSearchDialog$4 implements android.content.DialogInterface.OnCancelListener {
	public BelongSearchDialog$4(BelongSearchDialog d1) {
		this.d = d1;
	}

	final BelongSearchDialog d;

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Back key or outside cancel gets the same cleanup as the cancel button.
		this.d.dismiss();
	}
}
