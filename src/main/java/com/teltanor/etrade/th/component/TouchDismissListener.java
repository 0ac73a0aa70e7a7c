/*
 * Dismisses the search dialog on any touch that reaches the window's decor view and consumes the
 * event. It calls dismiss() directly, not the owner's close().
 */
package com.teltanor.etrade.th.component;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

public final class TouchDismissListener implements View.OnTouchListener {
	final StockSearchDialog owner;
	final AlertDialog dialog;

	public TouchDismissListener(StockSearchDialog owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	public final boolean onTouch(View v, MotionEvent event) {
		if (this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		return true;
	}
}
