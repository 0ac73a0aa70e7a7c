/*
 * Stock symbol field whose dropdown is filled from server queries. Each text change and each tap
 * posts scheduleFilter: short keywords close the dropdown, an empty keyword can show the watch
 * list, and a keyword with a new prefix sends a prefix query whose reply is cached in savedStocks
 * and filtered locally as typing goes on. The keyboard action runs submitSearch, which tries an
 * exact match in that cache before asking the server. setFunction must come before any query,
 * since it creates the query object and supplies the activity for UI callbacks; release stops
 * filtering and resets the query.
 */
package com.teltanor.etrade.th.component;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ReplyMessage;
import com.teltanor.etrade.th.screen.function.ScreenFunction;
import com.teltanor.transport.Packet;
import com.teltanor.core.task.WorkerPool;

import java.util.ArrayList;
import java.util.List;

public class StockAutoCompleteTextView extends AutoCompleteTextView {
	/**
	 * Receives a symbol picked from the dropdown, matched exactly in the cached results, or
	 * returned first by an exact server search.
	 */
	public static interface OnStockClickListener {
		public abstract void onStockClick(Symbol stock);
	}

	public static interface OnRestoreListener {
	}

	/**
	 * When set, it replaces the built-in search on the keyboard's action key.
	 */
	public static interface OnSoftInputGoClickListener {
		public abstract boolean onGoClick();
	}

	/**
	 * Called after the not-found message, for an empty keyword or an empty exact-search reply.
	 */
	public static interface OnStockNotFoundListener {
		public abstract void onNotFound();
	}

	private ScreenFunction function;

	private OnRestoreListener restoreListener;
	private OnStockClickListener stockClickListener;
	private OnStockNotFoundListener notFoundListener;
	private OnSoftInputGoClickListener goClickListener;

	/**
	 * Created by setFunction and cleared by release; while null, no prefix queries or action-key
	 * searches are sent.
	 */
	private ReplyMessage stockQuery;
	/**
	 * Minimum keyword length for the dropdown, and also the length of the prefix sent to the
	 * server.
	 */
	private int threshold = 1;


	public StockAutoCompleteTextView(Context ctx) {
		super(ctx);
		init();
	}

	public StockAutoCompleteTextView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}

	/**
	 * Lets the widget's own filtering run only on a server result list (filterMode 1); the
	 * watch-list mode and the initial state never filter by themselves.
	 */
	public boolean enoughToFilter() {
		if (this.filterMode == 1) {
			return super.enoughToFilter();
		} else {
			return false;
		}
	}

	public ScreenFunction getFunction() {
		return this.function;
	}

	private void init() {
		setThreshold(this.threshold);
		// Typed letters are upper-cased as entered, and the empty adapter keeps the dropdown empty
		// until results arrive.
		super.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		ArrayList stocks = new ArrayList();
		setAdapter(new ArrayAdapter<Symbol>(getContext(), R.layout.my_dropdown, stocks));
		this.filterMode = -1;

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if ((StockAutoCompleteTextView.this.stockClickListener != null) && (parent != null)) {
					Symbol stock = (Symbol)parent.getItemAtPosition(pos);
					StockAutoCompleteTextView.this.stockClickListener.onStockClick(stock);
				}
			}
		});

		// A set goClickListener takes over from submitSearch; both branches return true so the
		// action is consumed.
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if (StockAutoCompleteTextView.this.goClickListener != null) {
					StockAutoCompleteTextView.this.goClickListener.onGoClick();
					return true;
				} else {
					if (StockAutoCompleteTextView.this.stockQuery != null) {
						StockAutoCompleteTextView.this.submitSearch();
					}
					return true;
				}
			}
		});

		// Releasing a tap reruns the filter on the current text, which can reopen the dropdown;
		// returning false lets normal touch handling continue.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					StockAutoCompleteTextView.this.scheduleFilter(getText().toString());
				}

				return false;
			}
		});

		addTextChangedListener(this.textWatcher);
	}

	/**
	 * 是否要顯示的股票下拉
	 */
	private boolean showSavedWhenEmpty = false;
	/**
	 * Runs later on the view's message queue, so it sees the finished text change, and does
	 * nothing once filtering has been suppressed.
	 */
	private void scheduleFilter(final String text) {
		post(new Runnable() {
			@Override
			public final void run() {
				if (StockAutoCompleteTextView.this.filterSuppressed) {
					return;
				}

				String keyword = text.toUpperCase();
				if ((StockAutoCompleteTextView.this.showSavedWhenEmpty) && (keyword.length() == 0)) {
					List stks = new ArrayList();
					// Inserting each at index 0 reverses the order: a watch list A, B, C is shown
					// as C, B, A.
					for (int i = 0; i < AppConfig.watchList.size(); i++) {
						stks.add(0, AppConfig.watchList.get(i));
					}

					StockAutoCompleteTextView.this.setAdapter(new ArrayAdapter<Symbol>(StockAutoCompleteTextView.this.getContext(), R.layout.my_dropdown, stks));
					StockAutoCompleteTextView.this.filterMode = 0;
					if (!stks.isEmpty()) {
						StockAutoCompleteTextView.this.showDropDown();
					}
					else {
						StockAutoCompleteTextView.this.dismissDropDown();
					}
				}
				else if (keyword.length() < StockAutoCompleteTextView.this.threshold) {
					StockAutoCompleteTextView.this.dismissDropDown();
				} else {
					// Keywords that extend the prefix already queried are filtered locally instead
					// of queried again. Example with threshold 1: typing P sends a query for P,
					// and PT and PTT then filter that reply. While the reply is pending, the
					// previous savedStocks or an empty list is used.
					if ((StockAutoCompleteTextView.this.lastPrefix != null) && (keyword.startsWith(StockAutoCompleteTextView.this.lastPrefix))) {
						if (StockAutoCompleteTextView.this.filterMode != 1) {
							List savedStocks;
							if (StockAutoCompleteTextView.this.savedStocks != null) {
								savedStocks = StockAutoCompleteTextView.this.savedStocks;
							} else {
								savedStocks = new ArrayList();
							}

							StockAutoCompleteTextView.this.setAdapter(new ArrayAdapter<Symbol>(StockAutoCompleteTextView.this.getContext(), R.layout.my_dropdown, savedStocks));
							StockAutoCompleteTextView.this.filterMode = 1;
						}
						StockAutoCompleteTextView.this.performFiltering(keyword, 0);
						StockAutoCompleteTextView.this.showDropDownIfReady();
					} else if (StockAutoCompleteTextView.this.stockQuery != null) {
						// Only the first threshold characters are sent, so one reply serves every
						// longer keyword with that prefix.
						StockAutoCompleteTextView.this.lastPrefix = keyword.substring(0, StockAutoCompleteTextView.this.threshold);
						StockAutoCompleteTextView.this.stockQuery.send(ReplyMessage.encode(StockAutoCompleteTextView.this.kind,
										StockAutoCompleteTextView.this.lastPrefix, (byte) 2, StockAutoCompleteTextView.this.stkType == 0 ? " " : "Y", StockAutoCompleteTextView.this.stkType),
										new KmmRequest.ResponseListener() {
											// Clearing lastPrefix makes the next keystroke send a
											// new query instead of filtering locally.
											public final void onFinish() {
												StockAutoCompleteTextView.this.lastPrefix = null;
											}

											public final void onResult(final Packet packet) {
												StockAutoCompleteTextView.this.getFunction();
												WorkerPool.execute(new Runnable() {
													public final void run() {
														final ReplyMessage.Reply reply = ReplyMessage.decode(packet.payload);
														StockAutoCompleteTextView.this.getFunction().screen2.activity.runOnUiThread(new Runnable() {
															public final void run() {
																// Caches the reply for local filtering and for
																// submitSearch's exact match, then filters it
																// against the text as it is now, which may have
																// grown since the query was sent.
																StockAutoCompleteTextView.this.savedStocks = reply.orders;
																ArrayAdapter adapter = new ArrayAdapter(StockAutoCompleteTextView.this.getContext(),
																		R.layout.my_dropdown, reply.orders);
																StockAutoCompleteTextView.this.setAdapter(adapter);
																StockAutoCompleteTextView.this.filterMode = 1;
																StockAutoCompleteTextView.this.performFiltering(StockAutoCompleteTextView.this.getText(), 0);
																StockAutoCompleteTextView.this.showDropDownIfReady();
															}
														});
													}
												});
											}
										});
					}
				}
			}
		});
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused)
			dismissDropDown();
	}

	/**
	 * filterSuppressed is never reset in this class, so after release posted filters do nothing,
	 * and with stockQuery null no further queries are sent.
	 */
	public final void release() {
		this.filterSuppressed = true;
		dismissDropDown();

		if (this.stockQuery != null) {
			this.stockQuery.reset();
			this.stockQuery = null;
		}
	}

	private byte kind = 4; // 類型
	String lastPrefix = null;
	public void setKind(byte kind) {
		this.kind = kind;
	}

	/**
	 * Must be called before any query: the reply handlers reach the activity through
	 * getFunction(), and the query object is built from its screen.
	 */
	public final void setFunction(ScreenFunction function) {
		this.function = function;
		this.stockQuery = new ReplyMessage(getFunction().screen2.activity, getFunction().screen2.screenType);
	}

	public void setOnRestoreListener(OnRestoreListener listener) {
		this.restoreListener = listener;
	}

	public void setOnSoftInputGoClickListener(OnSoftInputGoClickListener listener) {
		this.goClickListener = listener;
	}

	public void setOnStockClickListener(OnStockClickListener listener) {
		this.stockClickListener = listener;
	}

	public void setOnStockNotFoundListener(OnStockNotFoundListener listener) {
		this.notFoundListener = listener;
	}

	/**
	 * Reruns the filter at once so the change shows without further typing.
	 */
	public void setShowSavedStockWhenEmpty(boolean value) {
		this.showSavedWhenEmpty = value;
		scheduleFilter(getText().toString());
	}

	public void setStkType(int value) {
		this.stkType = value;
	}

	private int stkType = 0;
	/**
	 * -1 before any list is shown, 0 while the watch list is shown, 1 while a server result list
	 * is shown; enoughToFilter and scheduleFilter read it.
	 */
	byte filterMode = -1;
	/**
	 * Last prefix-query reply, used for local filtering and for exact matching in submitSearch.
	 */
	List<Symbol> savedStocks;
	private boolean filterSuppressed;

	/**
	 * Needs stockQuery set whenever no cached symbol matches the keyword.
	 */
	public final void submitSearch() {
		String keyword = getText().toString().toUpperCase();
		if (keyword.equals("")) {
			Dialogs.showMessage(getContext(), R.string.symbol_not_found);
			if (this.notFoundListener != null) {
				this.notFoundListener.onNotFound();
			}
		}
		else {
			// If a stock's symbol exactly matches the keyword in text box,
			// then just output that stock;

			if (this.savedStocks != null ) {
				boolean found = false;

				// A case-insensitive exact match against the cached reply avoids a server call.
				// Example: keyword PTT matches a cached symbol whose text is ptt or PTT.
				for (Symbol stock : this.savedStocks) {
					if (stock.text.equalsIgnoreCase(keyword)) {
						if (this.stockClickListener != null) {
							this.stockClickListener.onStockClick(stock);
						}
						found = true;
						break;
					}
				}

				if (found) {
					return;
				}
			}

			// The exact search sends the whole keyword with kind 4, unlike the prefix query, which
			// sends only the prefix with the configurable kind.
			this.stockQuery.send(ReplyMessage.encode((byte) 4, keyword, (byte) 0, this.stkType == 0 ? " " : "Y", this.stkType), new KmmRequest.ResponseListener() {
				public final void onFinish() {
				}

				public final void onResult(final Packet packet) {

					StockAutoCompleteTextView.this.getFunction();
					WorkerPool.execute(new Runnable() {
						public final void run() {
							final ReplyMessage.Reply reply = ReplyMessage.decode(packet.payload);
							StockAutoCompleteTextView.this.getFunction().screen2.activity.runOnUiThread(new Runnable() {
								public final void run() {
									// Only the first returned symbol is used.
									if (!reply.orders.isEmpty()) {
										Symbol symbol = (Symbol) reply.orders.get(0);
										if (StockAutoCompleteTextView.this.stockClickListener != null)
											StockAutoCompleteTextView.this.stockClickListener.onStockClick(symbol);
									} else {
										Dialogs.showMessage(StockAutoCompleteTextView.this.getContext(), R.string.symbol_not_found);
										if (StockAutoCompleteTextView.this.notFoundListener != null)
											StockAutoCompleteTextView.this.notFoundListener.onNotFound();
									}
								}
							});
						}
					});
				}
			});
		}
	}


	/**
	 * Every edit reschedules filtering with the new text.
	 */
	public TextWatcher textWatcher = new TextWatcher() {
		public final void afterTextChanged(Editable s) {
			String keyword = s.toString();
			scheduleFilter(keyword);
		}

		public final void beforeTextChanged(CharSequence s, int start, int before, int after) {
		}

		public final void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Called after an asynchronous filter; if the text has meanwhile dropped below the threshold,
	 * the dropdown stays closed.
	 */
	final void showDropDownIfReady() {
		String text = getText().toString();
		if (text.length() >= this.threshold)
			showDropDown();
	}
}
