/*
 * Runs a stock symbol search screen where the keyword is uppercased and sent through a
 * ReplyMessage client, and SearchResponseListener fills the list from the reply. The list always
 * holds a header row at index 0 followed by Symbol rows, and each row's check state lives in a
 * ResultItem. selectedCount mirrors how many Symbol rows are checked, so the OK button is enabled
 * only when it is above zero. Tapping a row or pressing OK collects the checked symbols for
 * showResults, which saves them to history and delivers a PagedList through the Selection.
 * selection must be assigned before rows are drawn or chosen, since the adapter and handlers read
 * it.
 */
package com.teltanor.etrade.th.screen.function;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ListPageLoader;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SearchHistory;
import com.teltanor.etrade.th.component.StockAutoCompleteTextView;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.ReplyMessage;

import java.util.ArrayList;
import java.util.List;

public final class StockSearchFunction extends SearchTab {
	LinearLayout mainLayout;
	LinearLayout searchLayout;
	StockAutoCompleteTextView keywordInput;
	ImageButton searchButton;
	private ImageButton cancelButton;
	private ImageButton okButton;
	ListView resultList;

	/**
	 * Field initializers run right after super(screen) and before the constructor body, so
	 * screen.screen2 must already be usable at this point.
	 */
	private ReplyMessage searchClient = new ReplyMessage(screen.screen2.activity, screen.screen2.screenType);

	/**
	 * Holds one list row: item is the header String at index 0 and a Symbol everywhere else.
	 * checked keeps the check box state across view recycling.
	 */
	final class ResultItem {
		public boolean checked = false;
		public Object item;

		public ResultItem(Object item) {
			this.item = item;
		}
	}

	final class SearchResultAdapter extends BaseAdapter {
		private List<ResultItem> items = new ArrayList<ResultItem>();

		/**
		 * Row 0 is always the header, so row i maps to items.get(i - 1). An empty list yields a
		 * one-row adapter holding only the header.
		 */
		public SearchResultAdapter(String header, List<Symbol> items) {
			// Header row
			//
			this.items.add(new ResultItem(header));

			// Item rows
			//
			int size = items.size();
			for (int i = 0; i < size; ++i) {
				this.items.add(new ResultItem(items.get(i)));
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The recycled view may come from the other kind of row, so text, colors, background and
		 * check state are set on every call, not only on inflation.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// Create view
			//
			if (view == null)
				view = LayoutInflater.from(screen.screen2.activity).inflate(R.layout.function_search_listitem, parent, false);

			// Find views
			//
			final ResultItem item = items.get(position);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb);
			final TextView text = (TextView) view.findViewById(R.id.text1);
			final ImageView sign = (ImageView) view.findViewById(R.id.sign);

			// Initialize views
			//
			checkBox.setVisibility(View.VISIBLE);
			sign.setVisibility(View.GONE);

			if (position == 0) {
				text.setText((String) item.item);
				text.setTextColor(0xff1b1b1b);
				view.setBackgroundColor(0xffc1ddea);
				sign.setImageResource(R.drawable.list_sign2);
			} else {
				text.setText(((Symbol) item.item).text);
				text.setTextColor(0xff1b1b1b);
				view.setBackgroundColor(0x00000000);
			}

			// With selection disabled the check boxes are hidden, so rows can only be chosen by
			// tapping.
			if (!selection.enabled)
				checkBox.setVisibility(View.GONE);

			// Restores the state from the ResultItem, because the reused CheckBox may still show
			// another row's state.
			checkBox.setChecked(item.checked);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = checkBox.isChecked();
					// The header check box sets every row, header included, to its state. For
					// example, 4 rows gives selectedCount 3 when checked and 0 when cleared.
					if (position == 0) {
						for (int i = 0; i < items.size(); ++i) {
							items.get(i).checked = checked;
						}
						notifyDataSetChanged();

						selectedCount = checked ? items.size() - 1 : 0;
					} else {
						item.checked = checked;
						// A single row moves the count by one, keeping it in step with the checked
						// Symbol rows.
						selectedCount += checked ? 1 : -1;
					}
					okButton.setEnabled(selectedCount > 0);
				}
			});

			return view;
		}
	}

	Selection selection;
	/**
	 * Counts checked Symbol rows with the header excluded. It is zeroed by resetSelection whenever
	 * a fresh adapter with all rows unchecked is installed.
	 */
	int selectedCount = 0;

	public StockSearchFunction(ScreenFunction screen) {
		super(screen);
		// The returned view is the root searched for layout1 and layout2. The remaining widgets
		// are looked up inside layout2.
		View view = screen.notifyScreenChanged();

		// Initialize view
		//
		mainLayout = (LinearLayout) view.findViewById(R.id.layout1);
		searchLayout = (LinearLayout) view.findViewById(R.id.layout2);
		keywordInput = (StockAutoCompleteTextView) searchLayout.findViewById(R.id.et_keyword);
		searchButton = (ImageButton) searchLayout.findViewById(R.id.btn_search);
		cancelButton = (ImageButton) searchLayout.findViewById(R.id.btn_cancel);
		okButton = (ImageButton) searchLayout.findViewById(R.id.btn_ok);
		resultList = (ListView) searchLayout.findViewById(R.id.list);

		// Setup keyword input
		//
		keywordInput.setFunction(screen);
		// Picking an autocomplete suggestion skips the list and delivers that one symbol at once,
		// with default index 0.
		keywordInput.setOnStockClickListener(new StockAutoCompleteTextView.OnStockClickListener() {
			@Override
			public void onStockClick(Symbol symbol) {
				ArrayList<Symbol> symbols = new ArrayList<Symbol>();
				symbols.add(symbol);
				showResults(symbols, 0);
			}
		});
		// Mirrors the search button's handler and returns true so the Go action counts as handled.
		keywordInput.setOnSoftInputGoClickListener(new StockAutoCompleteTextView.OnSoftInputGoClickListener() {
			@Override
			public boolean onGoClick() {
				keywordInput.dismissDropDown();
				InputMethodManager manager = (InputMethodManager) screen.screen2.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(keywordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Reset
				//
				ArrayList<Symbol> symbols = new ArrayList<Symbol>();
				SearchResultAdapter adapter = new SearchResultAdapter(screen.screen2.activity.getString(R.string.search_result), symbols);
				resultList.setAdapter(adapter);
				resetSelection();

				// Query
				//
				String q = keywordInput.getText().toString().toUpperCase();
				// An empty keyword sends nothing and leaves the header-only list in place.
				if (!q.equals(""))
					searchClient.send(ReplyMessage.encode((byte) 4, q, (byte) 1, " ", 0), new SearchResponseListener(StockSearchFunction.this));
				return true;
			}
		});
		keywordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String q = s.toString();
				// Keeps the search button enabled only while the input holds text; it starts
				// disabled because the input starts empty.
				searchButton.setEnabled(!q.equals(""));
			}
		});

		// Setup button
		//
		searchButton.setEnabled(false);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keywordInput.dismissDropDown();
				InputMethodManager manager = (InputMethodManager) screen.screen2.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(keywordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Reset
				//
				ArrayList<Symbol> symbols = new ArrayList<Symbol>();
				SearchResultAdapter adapter = new SearchResultAdapter(screen.screen2.activity.getString(R.string.search_result), symbols);
				resultList.setAdapter(adapter);
				resetSelection();

				// Query
				//
				String q = keywordInput.getText().toString().toUpperCase();
				if (!q.equals(""))
					searchClient.send(ReplyMessage.encode((byte) 4, q, (byte) 1, " ", 0), new SearchResponseListener(StockSearchFunction.this));
			}
		});
		// Leaves without delivering results, either through the selection's callback or by
		// notifying a screen change.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selection != null && selection.callback != null)
					selection.callback.run();
				else
					screen.screen2.notifyScreenChanged();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loop starts at 1 to skip the header. Checked symbols keep their list order,
				// and defaultIndex stays 0 unless a matching row is found.
				int defaultIndex = 0;
				ResultItem defaultItem = null;
				List<Symbol> items = new ArrayList<Symbol>();

				// Construct item list
				//
				int count = resultList.getCount();
				for (int i = 1; i < count; ++i) {
					ResultItem item = (ResultItem) resultList.getItemAtPosition(i);
					if (item.checked) {
						items.add((Symbol) item.item);
						if (defaultItem == item)
							defaultIndex = items.size() - 1;
					}
				}

				// Show results
				//
				showResults(items, defaultIndex);
			}
		});

		// Setup result list
		//
		List<Symbol> items = new ArrayList<Symbol>();
		// Inserting at index 0 reverses the watch list, so [A, B, C] is shown as [C, B, A].
		for (int i = 0; i < AppConfig.watchList.size(); ++i)
			items.add(0, AppConfig.watchList.get(i));

		// The first list is labelled with search_record, while later lists after a query use
		// search_result.
		SearchResultAdapter adapter = new SearchResultAdapter(screen.screen2.activity.getString(R.string.search_record), items);
		resultList.setAdapter(adapter);
		resetSelection();

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Quit search mode
				//
				if (position == 0) {
					InputMethodManager manager = (InputMethodManager) screen.screen2.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(keywordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					mainLayout.setVisibility(View.VISIBLE);
					searchLayout.setVisibility(View.GONE);
					return;
				}

				// Figure out defaultItem
				//
				ResultItem defaultItem = (ResultItem) resultList.getItemAtPosition(position);
				// Rows whose item is null are ignored.
				if (defaultItem.item == null)
					return;

				if (!selection.enabled)
					defaultItem.checked = true;

				// Set the check mark
				//
				defaultItem.checked = true;

				// Construct item list
				//
				int defaultIndex = 0;
				// The tapped row is forced checked, so it is always included, and defaultIndex
				// becomes its position among the checked rows. For example, with rows 1 and 3
				// checked and row 3 tapped, items is [r1, r3] and defaultIndex is 1.
				List<Symbol> items = new ArrayList<Symbol>();

				int count = resultList.getCount();
				for (int i = 1; i < count; ++i) {
					ResultItem item = (ResultItem) resultList.getItemAtPosition(i);
					if (item.checked) {
						items.add((Symbol) item.item);
						if (defaultItem == item)
							defaultIndex = items.size() - 1;
					}
				}

				// Show results
				//
				showResults(items, defaultIndex);
			}
		});
	}

	/**
	 * Delivers in this order: save history, then the listener, then the filter event, and last the
	 * callback or screen change that leaves this function.
	 */
	private void showResults(List<Symbol> items, int defaultIndex) {
		// Save stock records
		//
		SearchHistory.saveSearchRecords(screen.screen2.activity, items);

		PagedList symbols;

		// Build paged list
		//
		if (selection.max == 1) {
			// Wrap all items in a single page
			//
			List<NamedRef> pages = new ArrayList<NamedRef>();
			ListPageLoader loader = new ListPageLoader(items);
			pages.add(new NamedRef(screen.screen2.activity.getString(R.string.search_result), loader, (byte) 0));
			symbols = new PagedList<>(pages, 0);
		} else {
			symbols = new PagedList<>(items, defaultIndex);
		}

		// Report
		//
		if (selection.listener != null)
			selection.listener.onResult(symbols);

		// Save selection
		//
		if (selection.filter != null) {
			// data is set before dispatch so that handlers of the filter event read the new list.
			selection.filter.data = symbols;
			screen.screen2.functionEvents.dispatch(selection.filter);
		}

		// Return results
		//
		if (selection.callback != null)
			selection.callback.run();
		else
			screen.screen2.notifyScreenChanged();
	}

	/**
	 * Always reopens in search mode with the input focused and the soft keyboard toggled on.
	 */
	@Override
	public void start() {
		// Always start from search layout
		//
		mainLayout.setVisibility(View.GONE);
		searchLayout.setVisibility(View.VISIBLE);

		// Prepare keyword input
		//
		keywordInput.requestFocus();

		InputMethodManager manager = (InputMethodManager) screen.screen2.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.toggleSoftInputFromWindow(keywordInput.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * keywordInput.release() comes last, after its window token has been used to hide the
	 * keyboard.
	 */
	@Override
	public void stop() {
		// Cancel all requests
		//
		searchClient.reset();

		// Hide keyboard
		//
		InputMethodManager manager = (InputMethodManager) screen.screen2.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(keywordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		keywordInput.release();
	}

	@Override
	public boolean canGoBack() {
		// Returns false, so the back action is never handled inside this function.
		return false;
	}

	/**
	 * Must follow every adapter replacement, because the new ResultItems all start unchecked and
	 * selectedCount would otherwise be stale.
	 */
	final void resetSelection() {
		okButton.setEnabled(false);
		selectedCount = 0;
	}

}
