/*
 * Shows a sortable ten-column market table whose rows come from a record query chosen by one of
 * four radio buttons, then fills those rows from two streaming follow-up queries. A radio click
 * clears the shared state (entryByKey, stockKeys, indexEntry) and sends entryQuery. The reply is
 * parsed on a worker thread and turned into rows on the UI thread, which then sends priceQuery for
 * the listed symbols and changeQuery for those symbols plus the index set; each reply updates the
 * matching record through entryByKey and re-prompts the cells it changed. destroy() re-clicks the
 * checked or saved radio to start that chain, while getFlags() resets the queries, removes the
 * header view and saves the radio position under "MarketP3RadioPos". rowBuilder renders and sorts
 * the columns, and a long press on the name column opens a menu that hands selection to other
 * screens.
 */
package com.teltanor.etrade.th.screen.function;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.teltanor.component.DataListener;
import com.teltanor.component.ItemLayoutHelper;
import com.teltanor.component.KGIListView;
import com.teltanor.component.KGIListView.CellPosition;
import com.teltanor.component.MaskAutoResizeTextView;
import com.teltanor.component.MaskTextView;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.common.AmountFormatter;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.DensityUtil;
import com.teltanor.etrade.th.common.FavoriteDialogs;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.WatchlistColumns;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountMessage;
import com.teltanor.etrade.th.records.AccountRecords;
import com.teltanor.etrade.th.records.AccountRecords.AccountRecord;
import com.teltanor.etrade.th.records.AccountRecords.AccountRecordList;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.PositionMessage2.PositionRecord;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared fields below are changed only in click handlers and inside runOnUiThread blocks, so
 * parsing runs on worker threads but every record, map and list update happens on the UI thread.
 */
public final class MarketP3Function extends ScreenFunction {
	/**
	 * Created by the SessionState listener and inserted as the first child of the layout; getFlags
	 * removes it through the same listener.
	 */
	private View headerView;

	private RadioButton allRadio;
	RadioButton indexRadio;
	RadioButton industryRadio;
	RadioButton sectorRadio;

	KGIListView listView;

	/**
	 * Holds only the records that passed the current filter, keyed by Symbol(type, name);
	 * streaming replies whose key is not found here are dropped.
	 */
	Map<Symbol, AccountRecords.AccountRecord> entryByKey;
	/**
	 * Display order of the listed symbols; null from a radio click until the new list arrives.
	 */
	List<Symbol> stockKeys;
	/**
	 * Paged list over stockKeys whose position follows the row tapped last; the long-press menu
	 * passes it to other screens.
	 */
	PagedList<Symbol> selection;

	/**
	 * Record whose key equals AppConfig.indexSet, kept even when its flag is filtered out of the
	 * list, because column 9 divides every row's value by its bidPrice.
	 */
	AccountRecords.AccountRecord indexEntry;

	/**
	 * The three queries are always reset together by clearQueries.
	 */
	private AccountRecords entryQuery;
	AccountMessage priceQuery;
	PositionMessage2 changeQuery;

	/**
	 * Titles in column order, which is not the numeric order of the resources: columns 5 to 7 show
	 * field8 to field10 and columns 8 and 9 show field6 and field7. getCount, getChildren and
	 * getOffsets all rely on this array having ten entries.
	 */
	private int[] columnTitles = new int[]{
			R.string.market_p3_field1, R.string.market_p3_field2,
			R.string.market_p3_field3, R.string.market_p3_field4,
			R.string.market_p3_field5, R.string.market_p3_field8,
			R.string.market_p3_field9, R.string.market_p3_field10,
			R.string.market_p3_field6, R.string.market_p3_field7
	};

	public MarketP3Function(FunctionScreen screen, ViewGroup container, Object argument) {
		super(screen, container, argument);

		entryByKey = new HashMap<>();

		entryQuery = new AccountRecords(screen.activity, screen.screenType);
		priceQuery = new AccountMessage(screen.activity, screen.screenType);
		changeQuery = new PositionMessage2(screen.activity, screen.screenType);

		// The view is built during construction, so the radio fields and listView are set before
		// any other method runs.
		rootView3 = hideKeyboard();
	}

	@Override
	protected View hideKeyboard() {
		View contentView = LayoutInflater.from(screen.activity)
				.inflate(R.layout.function_2001_p3, container, false);

		allRadio     = (RadioButton)contentView.findViewById(R.id.rdo_all);
		indexRadio   = (RadioButton)contentView.findViewById(R.id.rdo_index);
		industryRadio= (RadioButton)contentView.findViewById(R.id.rdo_industry);
		sectorRadio  = (RadioButton)contentView.findViewById(R.id.rdo_sector);

		listView = (KGIListView)contentView.findViewById(R.id.list);
		// Inserted at index 0 so the header sits above the radio bar and the list.
		headerView = SessionState.getInstance().listener.createView((ViewGroup)contentView);
		((ViewGroup)contentView).addView(headerView, 0);

		allRadio.setOnClickListener(radioClickListener);
		indexRadio.setOnClickListener(radioClickListener);
		industryRadio.setOnClickListener(radioClickListener);
		sectorRadio.setOnClickListener(radioClickListener);

		// Sorting goes through rowBuilder.indexOf and row taps go to listListener.setItem.
		listView.setFreezeCount(1);
		listView.setEnableSelect(true);
		listView.setEnableUnselect(false);
		listView.setEnableSelectTheSameItem(false);
		listView.setEnableSort(true);
		listView.setBuilder(rowBuilder);
		listView.setOnActionListener(listListener);
		listView.refreshHeader();
		// Pull-to-refresh is off, so the list reloads only through a radio click.
		listView.getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);

		return contentView;
	}

	@Override
	protected boolean consumeEvent(
			ScreenFunction source,
			ScreenEventType event,
			Object sender) {
		// Returns false for every event, so this function consumes none.
		return false;
	}

	@Override
	protected void destroy() {
		// restore the saved query
		int position;

		// performClick below runs radioClickListener, so this restores the button and also sends a
		// fresh query, even when that radio is already checked. When no radio is checked, as on
		// the first call after construction, the saved position is used.
		if (allRadio.isChecked())
			position = 0;
		else if (indexRadio.isChecked())
			position = 1;
		else if (industryRadio.isChecked())
			position = 2;
		else if (sectorRadio.isChecked())
			position = 3;
		else {
			Context context = screen.activity;
			SharedPreferences prefs = context.getSharedPreferences(
					AppPreferences.getAccountPrefsName(), 0);
			// Written by getFlags; 0 (All) when nothing has been saved yet.
			position = prefs.getInt("MarketP3RadioPos", 0);
		}

		(position == 1 ? indexRadio :
		position == 2 ? industryRadio :
		position == 3 ? sectorRadio : allRadio)
			.performClick();
	}

	@Override
	protected void getLayoutWidth() {
		// Only resets the three queries; the list rows, entryByKey and selection keep their
		// contents.
		clearQueries();
	}

	@Override
	public void getFlags() {
		clearQueries();

		SessionState state = SessionState.getInstance();
		// Undoes the addView made in hideKeyboard.
		state.listener.removeView(headerView);

		// save current query setting
		Context context = screen.activity;
		SharedPreferences prefs = context.getSharedPreferences(
				AppPreferences.getAccountPrefsName(), 0);
		// Uses the same 0 to 3 mapping as destroy; the two must stay in step.
		int position = 0;
		if (allRadio.isChecked())
			position = 0;
		else if (indexRadio.isChecked())
			position = 1;
		else if (industryRadio.isChecked())
			position = 2;
		else if (sectorRadio.isChecked())
			position = 3;

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("MarketP3RadioPos", position);
		// commit writes synchronously, so the position is stored before this method returns.
		editor.commit();
	}

	/**
	 * Shared by getLayoutWidth and getFlags.
	 */
	private void clearQueries() {
		entryQuery.reset();
		priceQuery.reset();
		changeQuery.reset();
	}

	private View.OnClickListener radioClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All four are cleared before the clicked one is checked, so exactly one stays checked
			// whatever the layout's grouping.
			allRadio.setChecked(false);
			indexRadio.setChecked(false);
			industryRadio.setChecked(false);
			sectorRadio.setChecked(false);

			RadioButton radio = (RadioButton)v;
			radio.setChecked(true);

			// Cleared before the new request, so replies still arriving for the earlier list find
			// no entry and are skipped, and setItem ignores taps until stockKeys is set again.
			indexEntry = null;
			entryByKey.clear();
			stockKeys = null;

			byte[] types;
			// Each choice sends a different type list, and 0x03 is in all four; which records are
			// listed is decided again by filterType after the reply arrives.
			if (indexRadio.isChecked())
				types = new byte[]{ 0x03 };
			else if (industryRadio.isChecked())
				types = new byte[]{ 0x01, 0x03 };
			else if (sectorRadio.isChecked())
				types = new byte[]{ 0x02, 0x03 };
			else
				types = new byte[]{ 0x03, 0x01, 0x02 };

			entryQuery.send(AccountRecords.encodeWithLength(types), new KmmRequest.ResponseListener() {
				@Override
				public void onFinish() {
				}

				@Override
				public void onResult(final Packet response) {
					// parsing task, show list
					WorkerPool.execute(new Runnable() {
						@Override
						public void run() {
							// Parsing runs off the UI thread; the result is applied in
							// runOnUiThread because the list view and maps are touched only there.
							final AccountRecordList records = AccountRecords.parseAccountRecords(response.payload);
							screen.activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The radios are read again when the reply arrives, so the
									// filter follows whichever radio is checked at that moment.
									int filterType;
									if (indexRadio.isChecked())
										filterType = 0x03;
									else if (industryRadio.isChecked())
										filterType = 0x01;
									else if (sectorRadio.isChecked())
										filterType = 0x02;
									else
										filterType = 0;

									List<AccountRecord> entries = new ArrayList<>();
									List<Symbol> keys = new ArrayList<>();
									for (int i = 0; i < records.records.size(); ++i) {
										AccountRecord entry = records.records.get(i);
										Symbol key = new Symbol(entry.type, entry.name);
										// Example: with Industry checked, filterType is 0x01, so a
										// record with flag 0x02 is neither listed nor mapped,
										// though it is still tested against indexSet below.
										if (filterType == 0 || entry.flag == filterType) {
											entries.add(entry);
											entryByKey.put(key, entry);
											keys.add(key);
										}
										if (key.equals(AppConfig.indexSet))
											indexEntry = entry;
									}

									stockKeys = keys;
									// The new selection starts at position 0.
									selection = new PagedList<Symbol>(stockKeys, 0);

									// Rows appear with the values from the record reply; the price
									// and change replies fill in the rest later.
									listView.setBody(entries);

									// query only for the listed items
									List<Symbol> prodKeys = new ArrayList<>();
									for (int i = 0; i < entries.size(); ++i) {
										AccountRecord listed = entries.get(i);
										prodKeys.add(new Symbol(listed.type, listed.name));
									}
									// toArray copies the list into an array here, so the index
									// symbol appended to prodKeys afterwards goes only into
									// changeQuery.
									priceQuery.send(AccountMessage.encodeAll(prodKeys.toArray(new Symbol[0])), new KmmRequest.ResponseListener() {
										@Override
										public void onFinish() {
										}

										@Override
										public void onResult(final Packet response) {
											// Each reply carries one record: it is decoded on a
											// worker thread, its five values are copied onto the
											// mapped entry, and column 4 is prompted.
											screen.runOnWorkerThread(new Runnable() {
												@Override
												public void run() {
													final AccountMessage.AccountRecord detail = AccountMessage.decode(response.payload);
													screen.activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Symbol symbol = new Symbol(detail.flag, detail.name);
															AccountRecord entry = entryByKey.get(symbol);
															if (entry != null) {
																entry.prevClose = detail.cap;
																entry.askSize = detail.limit;
																entry.askPrice = detail.rate;
																entry.volume = detail.bound;
																entry.bidSize = detail.baseValue;

																listView.promptItem(entry, 4);
															}
														}
													});
												}
											});
										}
									});

									// Appended so that indexEntry.bidPrice stays current for
									// column 9 even when the index row is not listed.
									if (!prodKeys.contains(AppConfig.indexSet))
										// NOTE: index data always requested
										prodKeys.add(AppConfig.indexSet);

									changeQuery.send(PositionMessage2.encode(prodKeys), new KmmRequest.ResponseListener() {
										@Override
										public void onFinish() {
										}

										@Override
										public void onResult(final Packet response) {
											screen.runOnWorkerThread(new Runnable() {
												@Override
												public void run() {
													final PositionRecord detail = PositionMessage2.decode(response.payload);
													screen.activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Symbol symbol = new Symbol(detail.type, detail.orderNo);
															AccountRecord entry = entryByKey.get(symbol);
															List<Integer> affectedColumns = new ArrayList<Integer>();
															if (entry != null) {
																// A flag of -1 sets amount from count, zeroes every
																// other price field and marks all ten columns.
																if (detail.flag == -1) {
																	entry.amount = detail.count;

																	entry.lowPrice = 0;
																	entry.bidPrice = 0;
																	entry.marginA = 0;
																	entry.marginB = 0;
																	entry.limit = 0;
																	entry.askSize = 0;
																	entry.volume = 0;
																	entry.prevClose = 0;
																	entry.askPrice = 0;
																	entry.bidSize = 0;

																	affectedColumns.add(0);
																	affectedColumns.add(1);
																	affectedColumns.add(2);
																	affectedColumns.add(3);
																	affectedColumns.add(4);
																	affectedColumns.add(5);
																	affectedColumns.add(6);
																	affectedColumns.add(7);
																	affectedColumns.add(8);
																	affectedColumns.add(9);
																} else {
																	// Only changed values mark cells: a new lowPrice
																	// affects columns 0 to 3 (name colour, price,
																	// change, percent) and a new bidPrice affects
																	// columns 8 and 9.
																	if (entry.lowPrice != detail.count) {
																		entry.lowPrice = detail.count;
																		affectedColumns.add(0);
																		affectedColumns.add(1);
																		affectedColumns.add(2);
																		affectedColumns.add(3);
																	}

																	if (entry.bidPrice != detail.flags) {
																		entry.bidPrice = detail.flags;
																		affectedColumns.add(8);
																		affectedColumns.add(9);
																	}
																}
															}

															// Updated apart from entry because indexEntry may be
															// missing from entryByKey when the filter excludes
															// it; it becomes 0 on a -1 flag and flags otherwise.
															if (symbol.equals(AppConfig.indexSet)
																	&& indexEntry != null) {
																indexEntry.bidPrice = detail.flag == -1 ? 0 : detail.flags;
															}

															// affectedColumns is filled only when entry is
															// non-null, so entry is never null here; column 0
															// has its prompt cleared, every other column is
															// prompted.
															for (int idx : affectedColumns) {
																if (idx != 0)
																	listView.promptItem(entry, idx);
																else
																	listView.clearItemPrompt(entry, idx);
															}

															// Every row's share depends on the index's bidPrice,
															// so the whole of column 9 is refreshed.
															if (symbol.equals(AppConfig.indexSet)
																	&& indexEntry != null) {
																// update the percentage column
																listView.promptColumn(9);
															}
														}
													});
												}
											});
										}
									});
								}
							});
						}
					});

				}
			});
		}
	};

	private class ListListener implements DataListener {

		@Override
		public void showLoading() {
		}

		@Override
		public void hideLoading() {
		}

		@Override
		public void clear() {
		}

		@Override
		public void setItems(List items) {
		}

		@Override
		public void setItem(int index, Object item) {
			AccountRecord entry = (AccountRecord)item;
			Symbol symbol = new Symbol(entry.type, entry.name);

			// A symbol that is not found falls back to position 0 so the paged selection always
			// has a valid index. stockKeys is null until a filter's list arrives, and a row of the
			// previous list tapped before then changes no selection.
			if (stockKeys == null)
				return;
			int position = stockKeys.indexOf(symbol);
			if (position < 0)
				position = 0;
			// Keeps the same key list and moves the position to the tapped row; an unknown symbol
			// falls back to 0.
			selection.setItems(stockKeys, position);
		}
	}

	private DataListener<AccountRecord> listListener = new ListListener();

	/**
	 * Builds the cells and the sort order for the ten columns. getRowCount and getColumnCount
	 * return width constants converted from dp to pixels.
	 */
	private ItemLayoutHelper<AccountRecord> rowBuilder = new ItemLayoutHelper() {
		@Override
		public int getRowCount() {
			return DensityUtil.dpToPx(screen.activity, WatchlistColumns.WIDTH_LARGE);
		}

		@Override
		public int getColumnCount() {
			return DensityUtil.dpToPx(screen.activity, WatchlistColumns.WIDTH_XLARGE);
		}

		@Override
		public View[] getChildrenAt(int count) {
			// Only the first view of each row is the auto-resizing, left-aligned name cell with
			// the header background; the rest are right-aligned values.
			View[] views = new View[count];
			for (int i = 0; i < views.length; ++i) {
				TextView view;
				// header text
				if (i + 0 == 0) {
					view = new MaskAutoResizeTextView(screen.activity);
					view.setBackgroundResource(R.drawable.listview_header);
					view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					((MaskAutoResizeTextView)view).setMinTextSize(DensityUtil.dpToPx(screen.activity, 10));
				} else {
					view = new MaskTextView(screen.activity);
					view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				}

				// -1 is opaque white as an ARGB int.
				view.setTextColor(-1);
				view.setOnLongClickListener(longClickListener);
				views[i] = view;
			}
			return views;
		}

		@Override
		public View[] getChildren() {
			// One header view per entry of columnTitles.
			View[] views = new View[getCount()];
			for (int i = 0; i < views.length; ++i) {
				TextView view = new TextView(screen.activity);
				view.setGravity(Gravity.CENTER);
				view.setTextColor(-3750202);
				view.setText(columnTitles[i]);
				views[i] = view;
			}
			return views;
		}

		@Override
		public int[] getOffsets() {
			// Ten widths in dp, one per column index; the count must match columnTitles.
			int[] offsets = new int[]{
					DensityUtil.dpToPx(screen.activity, 80),
					DensityUtil.dpToPx(screen.activity, 90),
					DensityUtil.dpToPx(screen.activity, 90),
					DensityUtil.dpToPx(screen.activity, 90),
					DensityUtil.dpToPx(screen.activity, 140),
					DensityUtil.dpToPx(screen.activity, 90),
					DensityUtil.dpToPx(screen.activity, 90),
					DensityUtil.dpToPx(screen.activity, 90),
					DensityUtil.dpToPx(screen.activity, 100),
					DensityUtil.dpToPx(screen.activity, 90),
			};
			return offsets;
		}

		@Override
		public int getCount() {
			return columnTitles.length;
		}

		@Override
		public void layoutItem(View view, int row, int column, Object data) {
			AccountRecord entry = (AccountRecord)data;
			TextView textView = (TextView) view;
			switch (column) {
				case 0:
					textView.setText(entry.name);

					// background color
					PriceFormatter.colorizePriceWithBackground(
							textView, entry.lowPrice, entry.amount, 0, 0);

					// The header background replaces whatever background colorize set, and an
					// amount of 0 forces the flat colour on the name.
					textView.setBackgroundResource(R.drawable.listview_header);
					if (entry.amount == 0) {
						textView.setTextColor(AppConfig.priceFlatColor);
					}
					break;
				case 1:
					// Cleared first so a zero price leaves the cell blank on the plain background.
					textView.setText("");
					textView.setBackgroundColor(AppConfig.priceBackgroundColor);
					if (entry.lowPrice != 0) {
						textView.setText(PriceFormatter.formatPrice(entry.lowPrice, entry.rank));
						PriceFormatter.colorizePriceWithBackground(
								textView, entry.lowPrice, entry.amount, 0, 0);
					}
					break;
				case 2:
					textView.setText("");
					textView.setBackgroundColor(AppConfig.priceBackgroundColor);
					if (entry.lowPrice != 0 && entry.amount != 0) {
						// Example: lowPrice 1050, amount 1000 gives change 50 and the text "▲"
						// followed by 50 formatted with the record's rank; equal values get no
						// arrow.
						int change = entry.lowPrice - entry.amount;
						String text = PriceFormatter.formatPrice(Math.abs(change), entry.rank);
						if (change > 0)
							text = "▲"+ text;
						else if (change < 0)
							text = "▼"+ text;
						textView.setText(text);
						PriceFormatter.colorizePriceWithBackground(
								textView, entry.lowPrice, entry.amount, 0, 0);
					}
					break;
				case 3:
					textView.setText("");
					textView.setBackgroundColor(AppConfig.priceBackgroundColor);
					if (entry.lowPrice != 0 && entry.amount != 0) {
						int change = (entry.lowPrice - entry.amount);
						// Example: change 50 over amount 1000 gives v = 5.0, shown as "+5.00%";
						// the amount check above keeps the divisor non-zero.
						float v = change / (float)entry.amount * 100;
						String text = AppConfig.format2Decimals.format(Math.abs(v)) +"%";
						if (change > 0)
							text = "+"+ text;
						else if (change < 0)
							text = "-"+ text;
						textView.setText(text);
						PriceFormatter.colorizePriceWithBackground(
								textView, entry.lowPrice, entry.amount, 0, 0);
					}
					break;
				case 4:
					// These five values are 0 until a price reply arrives and go back to 0 after a
					// -1 change reply.
					String text = String.format("%d/%d/%d/%d/%d",
							entry.askPrice, entry.askSize,
							entry.prevClose, entry.volume, entry.bidSize);
					textView.setText(text);
					break;
				case 5:
					textView.setText("");
					textView.setBackgroundColor(AppConfig.priceBackgroundColor);
					if (entry.marginA != 0) {
						// Example: amount 1100 against marginA 1000 gives change 100 and v = 10.0,
						// shown as "+10.00%" in the up colour; a marginA of 0 leaves the cell
						// blank.
						int change = entry.amount - entry.marginA;
						float v = change / (float)entry.marginA * 100;

						text = AppConfig.format2Decimals.format(Math.abs(v)) +"%";
						int color = AppConfig.priceFlatColor;
						if (change > 0) {
							text = "+"+ text;
							color = AppConfig.priceUpColor;
						} else if (change < 0) {
							text = "-"+ text;
							color = AppConfig.priceDownColor;
						}
						textView.setText(text);
						textView.setTextColor(color);
					}
					break;
				case 6:
					textView.setText("");
					textView.setBackgroundColor(AppConfig.priceBackgroundColor);
					if (entry.marginB != 0) {
						// Same calculation as column 5, against marginB.
						int change = entry.amount - entry.marginB;
						float v = change / (float)entry.marginB * 100;

						text = AppConfig.format2Decimals.format(Math.abs(v)) +"%";
						int color = AppConfig.priceFlatColor;
						if (change > 0) {
							text = "+"+ text;
							color = AppConfig.priceUpColor;
						} else if (change < 0) {
							text = "-"+ text;
							color = AppConfig.priceDownColor;
						}
						textView.setText(text);
						textView.setTextColor(color);
					}
					break;
				case 7:
					textView.setText("");
					textView.setBackgroundColor(AppConfig.priceBackgroundColor);
					if (entry.limit != 0) {
						// Same calculation as column 5, against limit.
						int change = entry.amount - entry.limit;
						float v = change / (float)entry.limit * 100;

						text = AppConfig.format2Decimals.format(Math.abs(v)) +"%";
						int color = AppConfig.priceFlatColor;
						if (change > 0) {
							text = "+"+ text;
							color = AppConfig.priceUpColor;
						} else if (change < 0) {
							text = "-"+ text;
							color = AppConfig.priceDownColor;
						}
						textView.setText(text);
						textView.setTextColor(color);
					}
					break;
				case 8:
					// The mask reads bidPrice as an unsigned 32-bit value before scaling by 10 to
					// the power status; for example 12345 with status 3 becomes 12345000.0.
					double v = (double)(entry.bidPrice & 0xffffffffL);
					double scale = Math.pow(10, entry.status);
					v *= scale;
					text = AmountFormatter.formatAmountCompact(v);
					textView.setText(text);
					break;
				case 9:
					// The row named AppConfig.indexMai.text shows 100.00% whenever it has a value
					// and 0.00% otherwise.
					if (entry.name.equals(AppConfig.indexMai.text)) {
						if (entry.bidPrice != 0)
							textView.setText("100.00%");
						else
							textView.setText("0.00%");
					} else {
						if (indexEntry != null && indexEntry.bidPrice != 0) {
							// share of the index value
							v = (double)(entry.bidPrice & 0xffffffffL);
							scale = Math.pow(10, entry.status);
							v *= scale;

							double tv = (double)(indexEntry.bidPrice & 0xffffffffL);
							scale = Math.pow(10, indexEntry.status);
							tv *= scale;

							double percentage = v / tv * 100;
							text = AppConfig.format2Decimals.format(percentage) +"%";
							textView.setText(text);
						} else {
							textView.setText("0.00%");
						}
					}
					break;
				default:
					break;
			}
		}

		@Override
		public int indexOf(Object item1, Object item2, int column) {
			AccountRecord entry1 = (AccountRecord)item1;
			AccountRecord entry2 = (AccountRecord)item2;

			int compare = 0;
			if (column == 0)
				compare = entry1.name.compareTo(entry2.name);
			else if (column == 1)
				compare = entry1.lowPrice - entry2.lowPrice;
			else if (column == 2) {
				// A zero price counts as lower than any quoted price, so unquoted rows sort
				// together at the low end.
				if (entry1.lowPrice == 0 && entry2.lowPrice == 0) {
					compare = 0;
				} else if (entry1.lowPrice == 0) {
					compare = -1;
				} else if (entry2.lowPrice == 0) {
					compare = 1;
				} else {
					compare = (entry1.lowPrice - entry1.amount) - (entry2.lowPrice - entry2.amount);
				}
			} else if (column == 3) {
				int v1, v2;

				// Example: lowPrice 1050, amount 1000 gives 0.05 times 10000 = 500. An amount of 0
				// divides by float zero, giving infinity, which the cast turns into
				// Integer.MAX_VALUE or MIN_VALUE, or NaN when lowPrice is also 0, which the cast
				// turns into 0.
				v1 = (int) (((entry1.lowPrice - entry1.amount) / (float) entry1.amount) * 10000);
				v2 = (int) (((entry2.lowPrice - entry2.amount) / (float) entry2.amount) * 10000);

				// Compared, not subtracted: a difference of those extremes would overflow.
				compare = Integer.compare(v1, v2);
			} else if (column == 4) {
				// Sorts by the sum of the five values shown in column 4.
				compare = (entry1.prevClose + entry1.askSize + entry1.askPrice + entry1.volume + entry1.bidSize) -
						(entry2.prevClose + entry2.askSize + entry2.askPrice + entry2.volume + entry2.bidSize);
			} else if (column == 5) {
				double change1 = 0;
				double change2 = 0;

				// A zero base leaves the change at 0, so such rows sort with flat rows; columns 6
				// and 7 follow the same rule.
				if (entry1.marginA != 0) {
					double base = entry1.marginA;
					change1 = entry1.amount - entry1.marginA;

					change1 /= base;
				}

				if (entry2.marginA != 0) {
					double base = entry2.marginA;
					change2 = entry2.amount - entry2.marginA;

					change2 /= base;
				}
				if (change1 > change2)
					compare = 1;
				else if (change1 < change2)
					compare = -1;
			} else if (column == 6) {
				double change1 = 0;
				double change2 = 0;

				if (entry1.marginB != 0) {
					double base = entry1.marginB;
					change1 = entry1.amount - entry1.marginB;

					change1 /= base;
				}

				if (entry2.marginB != 0) {
					double base = entry2.marginB;
					change2 = entry2.amount - entry2.marginB;

					change2 /= base;
				}
				if (change1 > change2)
					compare = 1;
				else if (change1 < change2)
					compare = -1;
			} else if (column == 7) {
				double change1 = 0;
				double change2 = 0;

				if (entry1.limit != 0) {
					double base = entry1.limit;
					change1 = entry1.amount - entry1.limit;

					change1 /= base;
				}

				if (entry2.limit != 0) {
					double base = entry2.limit;
					change2 = entry2.amount - entry2.limit;

					change2 /= base;
				}
				if (change1 > change2)
					compare = 1;
				else if (change1 < change2)
					compare = -1;
			} else if (column == 8) {
				double v1, v2, scale;
				// Compares bidPrice scaled by 10 to the power status as doubles, the same scaling
				// column 8 displays.
				v1 = (double)entry1.bidPrice;
				scale = Math.pow(10, entry1.status);
				v1 *= scale;

				v2 = (double)entry2.bidPrice;
				scale = Math.pow(10, entry2.status);
				v2 *= scale;

				if (v1 > v2)
					compare = 1;
				else if (v1 < v2)
					compare = -1;
			} else if (column == 9) {
				// Mirrors the column 9 display as fractions: the indexMai row counts as 1 or 0,
				// other rows as their share of the index value, or 0 without an index value.
				double[] values = new double[2];
				AccountRecord[] entries = new AccountRecord[]{entry1, entry2};

				for (int i = 0; i < values.length; ++i) {
					AccountRecord entry = entries[i];
					if (entry.name.equals(AppConfig.indexMai.text)) {
						if (entry.bidPrice != 0) {
							values[i] = 1;
						} else {
							values[i] = 0;
						}
					} else {
						if (indexEntry != null && indexEntry.bidPrice != 0) {
							// share of the index value
							double v, scale;
							v = (double) entry.bidPrice;
							scale = Math.pow(10, entry.status);
							v *= scale;

							double tv = (double) indexEntry.bidPrice;
							scale = Math.pow(10, indexEntry.status);
							tv *= scale;

							values[i] = v / tv;
						} else {
							values[i] = 0;
						}
					}
				}
				if (values[0] > values[1])
					compare = 1;
				else if (values[0] < values[1])
					compare = -1;
			}
			return compare;
		}
	};

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// A press outside a cell or on an empty row returns false, so the long click is not
			// consumed.
			CellPosition position = listView.findCellPosition(v);
			if (position != null && position.item != null) {
				// The menu appears only for the name column; a long press on any other column just
				// selects the row below.
				if (position.column == 0) {
					// show menu
					AlertDialog.Builder builder = new AlertDialog.Builder(screen.activity);
					builder.setTitle(screen.activity.getString(
							R.string.select_stock_to_title, ((AccountRecord)position.item).name));

					final int[] menuIds = new int[]{
							R.string.menu_add_to_myfavorite, R.string.menu_to_quote, R.string.menu_to_mintick, R.string.menu_to_kline
					};
					String[] items = new String[menuIds.length];
					for (int i = 0; i < items.length; ++i) {
						items[i] = screen.activity.getString(menuIds[i]);
					}

					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indexes menuIds, whose order matches the items array shown in
							// the dialog.
							int resId = menuIds[which];
							if (resId == R.string.menu_add_to_myfavorite) {
								AccountRecord entry = (AccountRecord)position.item;
								FavoriteDialogs.showAddToFavorite(MarketP3Function.this, new Symbol(entry.type, entry.name));
							} else if (resId == R.string.menu_to_quote) {
								// Each navigation dispatches OnStock and then the screen-open
								// event, both with the same selection.copy() result.
								final PagedList list = selection.copy();
								dispatchEvent(MarketP3Function.this, ScreenEventType.OnStock, list);
								dispatchEvent(MarketP3Function.this, ScreenEventType.Open2031, list);
							} else if (resId == R.string.menu_to_mintick) {
								final PagedList list = selection.copy();
								dispatchEvent(MarketP3Function.this, ScreenEventType.OnStock, list);
								dispatchEvent(MarketP3Function.this, ScreenEventType.Open2032, list);
							} else if (resId == R.string.menu_to_kline) {
								final PagedList list = selection.copy();
								dispatchEvent(MarketP3Function.this, ScreenEventType.OnStock, list);
								dispatchEvent(MarketP3Function.this, ScreenEventType.Open5000, list);
							}
						}
					});

					builder.setNegativeButton(R.string.cancel, null);
					builder.create().show();
				}

				// Runs for every column once a row item is found, so the pressed row becomes
				// selected whether or not the menu opened.
				listView.setSelectedItemPosition(position.row);
				return true;
			}

			return false;
		}
	};
}
