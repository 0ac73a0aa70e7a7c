/*
 * Closes the owning StockSearchDialog when its dialog is cancelled, so close() runs the same
 * cleanup as the cancel button.
 */
package com.teltanor.etrade.th.component;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {
	final StockSearchDialog owner;

	public CancelListener(StockSearchDialog owner) {
		this.owner = owner;
	}

	public final void onCancel(DialogInterface dialog) {
		this.owner.close();
	}
}
