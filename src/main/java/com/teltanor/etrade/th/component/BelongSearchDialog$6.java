package com.teltanor.etrade.th.component;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

public final class BelongSearchDialog$6 implements android.view.View.OnTouchListener {
	public BelongSearchDialog$6(BelongSearchDialog d1, AlertDialog dialog1) {
		this.d = d1;
		this.dialog = dialog1;
	}

	final BelongSearchDialog d;
	final AlertDialog dialog;

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// Any touch on the decor view closes the dialog, and the touch is always consumed.
		if (this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		return true;
	}
}
