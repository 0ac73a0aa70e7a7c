/*
 * Shows a full-window stock picker. show builds an AlertDialog around a StockAutoCompleteTextView
 * configured from the public kind, stkType and showSavedWhenEmpty fields, and dismiss tears both
 * down. A stock picked in the field is passed to listener, and then the picker closes. Cancel, the
 * back key and a touch on the window's decor view also close it. show begins with dismiss, so
 * calling it again replaces the previous picker.
 */
package com.teltanor.etrade.th.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

public final class StockPickDialog {
	public interface PickListener {
		void onPick(Symbol stock);
	}

	public PickListener listener;
	/**
	 * These are copied into the input each time show runs, so changing them affects only the next
	 * show.
	 */
	public byte kind = 4;
	public int stkType = 0;
	public boolean showSavedWhenEmpty = true;

	private ScreenFunction host;
	private AlertDialog dialog;
	StockAutoCompleteTextView stockInput;

	public StockPickDialog(ScreenFunction host) {
		this.host = host;
	}

	public final Context getContext() {
		return this.host.screen2.context;
	}

	public final void show() {
		// Clearing any previous dialog and input first means at most one picker is held.
		dismiss();
		View content = LayoutInflater.from(getContext()).inflate(R.layout.stock_pick_dialog, null);
		final StockAutoCompleteTextView input = (StockAutoCompleteTextView) content.findViewById(R.id.et_stkname);
		Button btnOk = (Button) content.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) content.findViewById(R.id.btn_cancel);

		input.setFunction(this.host);
		input.setShowSavedStockWhenEmpty(this.showSavedWhenEmpty);
		input.setKind(this.kind);
		input.setStkType(this.stkType);
		input.setOnStockClickListener(new StockAutoCompleteTextView.OnStockClickListener() {
			@Override
			public final void onStockClick(Symbol stock) {
				// The listener is told before dismiss releases the input.
				if (StockPickDialog.this.listener != null) {
					StockPickDialog.this.listener.onPick(stock);
				}
				StockPickDialog.this.dismiss();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Reads the stockInput field, not the local input, so it relies on show having
				// assigned that field at its end.
				StockPickDialog.this.stockInput.submitSearch();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				dismiss();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.setView(content, 0, 0, 0, 0);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public final void onShow(DialogInterface dialog1) {
				// Open the keyboard once the input is laid out
				StockPickDialog.this.stockInput.post(new Runnable() {
					@Override
					public final void run() {
						((InputMethodManager) StockPickDialog.this.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE)).showSoftInput(StockPickDialog.this.stockInput,
								InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});
		dialog.show();
		// Resize rather than pan when the keyboard opens, so the content shrinks to fit.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// -1 is MATCH_PARENT in both directions, so the dialog fills the window.
		dialog.getWindow().setLayout(-1, -1);
		// A touch that reaches the decor view closes the picker and is consumed by returning true.
		dialog.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				return true;
			}
		});

		// Assigned after dialog.show(). The on-show handler and the OK button read stockInput, so
		// they depend on it being set by the time they run.
		this.dialog = dialog;
		this.stockInput = input;
	}

	/**
	 * Releases the input as well as closing the dialog, and nulls both references so repeated
	 * calls do nothing.
	 */
	final void dismiss() {
		if (this.dialog != null) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			this.dialog = null;
		}
		if (this.stockInput != null) {
			this.stockInput.release();
			this.stockInput = null;
		}
	}
}
