/*
 * Wraps a full-screen search dialog around a stock symbol field. showDialog builds the field,
 * buttons and dialog and stores them. Cancelling, the cancel button and a picked symbol all call
 * close(), which dismisses the dialog, suppresses further filtering, resets the field's query and
 * drops both references; a picked symbol reaches listener before close() runs.
 */
package com.teltanor.etrade.th.component;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.ReplyMessage;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

public final class StockSearchDialog {
	/**
	 * The owning screen function, which supplies the activity and screen type.
	 */
	public ScreenFunction context;
	public AlertDialog dialog;
	public DWBelongAutoCompleteTextView searchView;

	/**
	 * Optional; with no listener, picking a symbol just closes the dialog.
	 */
	public OnStockSelectedListener listener;

	public StockSearchDialog(ScreenFunction function) {
		this.context = function;
	}

	public final Context getContext() {
		return this.context.screen2.activity;
	}

	/**
	 * Opens a full-screen dialog with a symbol field and search and cancel buttons; a picked
	 * symbol goes to listener and closes the dialog.
	 */
	public final void showDialog() {
		Context context = getContext();
		DWBelongAutoCompleteTextView searchView = new DWBelongAutoCompleteTextView(context);
		searchView.function = this.context;
		// The field gets its own query object, which close() later resets.
		searchView.stockQuery = new ReplyMessage(this.context.screen2.activity, this.context.screen2.screenType);
		searchView.setOnStockClickListener(new SelectListener(this));

		Button okButton = new Button(context);
		okButton.setText(android.R.string.search_go);
		okButton.setOnClickListener(new SearchClickListener(this));
		Button cancelButton = new Button(context);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(new DismissClickListener(this));

		LinearLayout buttons = new LinearLayout(context);
		// Width 0 with weight 1 each splits the row evenly, cancel on the left and search on the
		// right.
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(searchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(buttons);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setOnCancelListener(new CancelListener(this));
		AlertDialog dialog = builder.create();
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.setOnShowListener(new ShowKeyboardListener(this));
		dialog.show();
		// The window exists only after show().
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog.getWindow().getDecorView().setOnTouchListener(new TouchDismissListener(this, dialog));

		// Stored only after the dialog is shown, so close() before this point does nothing.
		this.dialog = dialog;
		this.searchView = searchView;
	}

	/**
	 * A second call does nothing because both fields are nulled. dismiss is skipped when the
	 * dialog is no longer showing, for example after a touch has already dismissed it.
	 */
	public final void close() {
		if (this.dialog != null) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			this.dialog = null;
		}

		if (this.searchView != null) {
			this.searchView.filterSuppressed = true;
			this.searchView.dismissDropDown();
			if (this.searchView.stockQuery != null) {
				this.searchView.stockQuery.reset();
				this.searchView.stockQuery = null;
			}
			this.searchView = null;
		}
	}

	public interface OnStockSelectedListener {
		void onStockSelected(Symbol stock);
	}
}
