package com.teltanor.etrade.th.component;

import android.app.AlertDialog;
import android.content.Context;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

public final class BelongSearchDialog {
	public interface SelectListener {
		void onSelect(Symbol stock);
	}

	public SelectListener listener;

	public ScreenFunction host;
	public AlertDialog dialog;
	public SFuturesBelongAutoCompleteTextView searchField;

	public BelongSearchDialog(ScreenFunction host) {
		this.host = host;
	}

	public final Context getContext() {
		return host.screen2.context;
	}

	/**
	 * Safe to call repeatedly: each resource is released once and its field nulled, so a second
	 * call does nothing.
	 */
	public final void dismiss() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
		if (searchField != null) {
			// Set before closing the drop-down so the field ignores text changes during teardown
			// and starts no new lookup.
			searchField.ignoreChanges = true;
			searchField.dismissDropDown();
			if (searchField.symbolApi != null) {
				searchField.symbolApi.reset();
				searchField.symbolApi = null;
			}
			searchField = null;
		}
	}
}
