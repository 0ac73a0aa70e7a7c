/*
 * Holds the state of a symbol search dialog on a host screen: the open AlertDialog, the
 * autocomplete field and the listener told of the chosen symbol. Each nested listener class keeps
 * a back-reference to this object. Picks, the cancel button and a dialog cancel are routed to
 * dismiss, which tears down both the dialog and the field. The lookup button and the keyboard
 * opener read searchField, so they need it set while the dialog is open.
 */
package com.teltanor.etrade.th.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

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

	/**
	 * Reaches the context through the host's screen2, so the host must be attached to a screen.
	 */
	public final Context getContext() {
		return host.screen2.context;
	}

	/**
	 * Both references are nulled, so a second call finds nothing to do.
	 */
	public final void dismiss() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
		if (searchField != null) {
			// The field is flagged before its dropdown closes and its symbol lookup is reset and
			// dropped.
			searchField.ignoreChanges = true;
			searchField.dismissDropDown();
			if (searchField.symbolApi != null) {
				searchField.symbolApi.reset();
				searchField.symbolApi = null;
			}
			searchField = null;
		}
	}

	public static final class StockSelectListener implements SFuturesBelongAutoCompleteTextView.OnStockClickListener {
		public StockSelectListener(BelongSearchDialog d) {
			this.d = d;
		}

		final BelongSearchDialog d;

		@Override
		public final void onStockClick(Symbol stock) {
			// The listener runs before dismiss, while searchField and dialog are still set.
			if (this.d.listener != null) {
				this.d.listener.onSelect(stock);
			}
			this.d.dismiss();
		}
	}

	public static final class LookupClickListener implements View.OnClickListener {
		public LookupClickListener(BelongSearchDialog d1) {
			this.d = d1;
		}

		final BelongSearchDialog d;

		@Override
		public final void onClick(View arg0) {
			// Needs searchField to be non-null, so it works only until dismiss clears it.
			this.d.searchField.lookupSymbol();
		}
	}

	public static final class CancelClickListener implements View.OnClickListener {
		public CancelClickListener(BelongSearchDialog d1) {
			this.d = d1;
		}

		final BelongSearchDialog d;

		@Override
		public final void onClick(View arg0) {
			this.d.dismiss();
		}
	}

	public static final class DialogCancelListener implements DialogInterface.OnCancelListener {
		public DialogCancelListener(BelongSearchDialog d1) {
			this.d = d1;
		}

		final BelongSearchDialog d;

		@Override
		public final void onCancel(DialogInterface dialog) {
			this.d.dismiss();
		}
	}

	public static final class OpenKeyboardListener implements DialogInterface.OnShowListener {
		public OpenKeyboardListener(BelongSearchDialog d1) {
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

	public static final class TouchCloseListener implements View.OnTouchListener {
		public TouchCloseListener(BelongSearchDialog d1, AlertDialog dialog1) {
			this.d = d1;
			this.dialog = dialog1;
		}

		final BelongSearchDialog d;
		final AlertDialog dialog;

		@Override
		public final boolean onTouch(View view, MotionEvent event) {
			// Closes only the AlertDialog given at construction, and consumes every touch by
			// returning true.
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			return true;
		}
	}
}
