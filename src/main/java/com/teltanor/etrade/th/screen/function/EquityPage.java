/*
 * Shows the selected account's stock holdings as a list with totals beneath it. The list can be
 * sorted, rows can be expanded, and prices stay live. Picking an account resets the page and sends
 * a batch position query. Its reply builds the adapter, the totals and a map from symbol key to
 * entries, then subscribes to last-price pushes for those symbols. Each push writes the new price
 * into the matching entries and redraws rows and totals. Replies are decoded on a worker thread
 * and applied on the UI thread. A row's order button asks for the symbol's trading unit and opens
 * the order screen with a rounded quantity.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.records.BatchCodec;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.ExtendedOrderMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.QuotePacket;
import com.teltanor.etrade.th.model.Format;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.SortIndicatorController;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 股票庫存
public final
class EquityPage extends AccountComponent {

	// 當前帳戶
	DetailMessage.Entry accountEvent;

	// 庫存資料
	List<BatchCodec.PositionEntry> positions;

	// 以商品鍵取出庫存資料
	Map<Symbol, List<BatchCodec.PositionEntry>> positionsByKey = new HashMap<>();

	// 當前選中查詢項目
	PositionItem selectedItem = null;
	// 當前選中位置
	int selectedPosition = -1;

	// 批次查詢 (股票庫存)
	private BatchCodec positionQuery = new BatchCodec(account.screen2.activity, account.screen2.screenType);
	// 延伸查詢
	private ExtendedOrderMessage quoteQuery = new ExtendedOrderMessage(account.screen2.activity, account.screen2.screenType);
	// 延伸查詢欄位: ids follow the trade push's fields (PositionMessage2), 7 is the last price
	private static final byte LAST_FIELD = 7;

	// 商品交易單位查詢 (下單數量取整)
	QuotePacket lotQuery = new QuotePacket(account.screen2.activity, account.screen2.screenType);

	// 查詢業務 view
	private View equityView;

	// (排序)
	SortIndicatorController sorter;
	/**
	 * Grade, type and rate headers stay hidden unless the selected account's flag is '1'.
	 */
	private TextView
	headerSymbol, headerGrade, headerType, headerRate, headerLast, headerUnrlPl;

	ListView list;
	/**
	 * Filled by showTotals: unrealized total with percent, total cost and total market value.
	 */
	TextView totalView, totalCostView, totalMarketValueView;
	/**
	 * Null until a position reply arrives for the selected account, and set back to null by reset;
	 * the listeners treat null as nothing loaded.
	 */
	EquityAdapter adapter;

	public
	EquityPage(ScreenFunction screen) {
		super(screen);

		// The page view is added to the content frame once here; afterwards it is only shown or
		// hidden.
		FrameLayout contentLayout = (FrameLayout) account.notifyScreenChanged().findViewById(R.id.layout_content);
		LayoutInflater inflater = LayoutInflater.from(account.screen2.activity);

		equityView = inflater.inflate(R.layout.function_3000_equity, contentLayout, false);

		TextView headerSymbol = (TextView) equityView.findViewById(R.id.tv_header_symbol);

		this.headerSymbol = headerSymbol;

		headerGrade = (TextView) equityView.findViewById(R.id.tv_header_grade);
		// The three extra headers start hidden; onAccountSelected shows or hides them per account.
		headerGrade.setVisibility(View.GONE);

		headerType = (TextView) equityView.findViewById(R.id.tv_header_type);
		headerType.setVisibility(View.GONE);

		headerRate = (TextView) equityView.findViewById(R.id.tv_header_rate);
		headerRate.setVisibility(View.GONE);

		headerLast = (TextView) equityView.findViewById(R.id.tv_header_last);

		headerUnrlPl = (TextView) equityView.findViewById(R.id.tv_header_unrl_p);

		list = (ListView) equityView.findViewById(R.id.list);

		totalView = (TextView) equityView.findViewById(R.id.tv_total);
		totalCostView = (TextView) equityView.findViewById(R.id.tv_total_cost);
		totalMarketValueView = (TextView) equityView.findViewById(R.id.tv_total_market_value);

		// Hidden until an account with status 'S' is selected.
		equityView.setVisibility(View.GONE);
		contentLayout.addView(equityView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		this.contentLayout = contentLayout;

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition asks the adapter, so this is the item at this position in the
				// current, possibly sorted, order.
				PositionItem item = (PositionItem) list.getItemAtPosition(position);

				// Tapping an expanded row collapses it and clears selectedItem. Tapping a
				// collapsed row expands it and collapses the row expanded before, so taps leave at
				// most one row open.
				if (item.expanded == true) {
					item.expanded = false;
					((ItemViewHolder) view.getTag()).moreLayout.setVisibility(View.GONE);
					selectedItem = null;

				} else {
					item.expanded = true;
					((ItemViewHolder) view.getTag()).moreLayout.setVisibility(View.VISIBLE);

					if (selectedItem != null) {
						selectedItem.expanded = false;

						{
							// The earlier row's detail is hidden directly only if that row is on
							// screen, since getChildAt indexes visible children and the adapter
							// index is shifted by the first visible position. Off-screen rows pick
							// up expanded=false when getView binds them.
							int x = adapter.visibleItems.indexOf(selectedItem);

							if (x >= 0 && x >= list.getFirstVisiblePosition() && x < list.getFirstVisiblePosition() + list.getChildCount()) {
								((ItemViewHolder) list.getChildAt(x - list.getFirstVisiblePosition()).getTag()).moreLayout.setVisibility(View.GONE);
							}
						}
					}

					selectedItem = item;
				}

				// The highlight follows the position, not the item: the new row gets the selected
				// background and the old one loses it if still visible. Tapping the already
				// highlighted row again does not rewrite the session value.
				if (selectedPosition != position) {
					view.setBackgroundResource(R.drawable.listview_selected);

					if (selectedPosition >= list.getFirstVisiblePosition() && selectedPosition < list.getFirstVisiblePosition() + list.getChildCount()) {
						list.getChildAt(selectedPosition - list.getFirstVisiblePosition()).setBackground(null);
					}

					selectedPosition = position;

					// The stored Symbol carries the entry's kind, code and sideA.
					Symbol quoteBackup = new Symbol(item.position.kind, item.position.code);
					quoteBackup.negativeSign = item.position.sideA;
					SessionState.getInstance().quoteBackup = quoteBackup;
				}
			}
		});

		// Each header's index in this list is its column number, and null slots are columns with
		// no sort header. Indexes 0, 6 and 7 match the cases RowComparator handles.
		List<TextView> columns = new ArrayList<>();
		columns.add(headerSymbol);
		columns.add(null);
		columns.add(null);
		columns.add(null);
		columns.add(null);
		columns.add(null);
		columns.add(headerLast);
		columns.add(headerUnrlPl);

		sorter = new SortIndicatorController(columns, sortListener);
	}

	/**
	 * Reorders visibleItems when a header's sort changes and keeps the highlight on the same item.
	 */
	private SortIndicatorController.SortChangeListener sortListener = new SortIndicatorController.SortChangeListener() {
		@Override
		public final void onSortChanged(int sortKey, int sortDir) {

			if (adapter == null) {
				return;
			}

			// The highlighted item is captured before reordering so its new index can be found
			// afterwards; -1 or an out-of-range position gives null.
			PositionItem selected = selectedPosition >= 0 && selectedPosition < adapter.visibleItems.size() ? adapter.visibleItems.get(selectedPosition) : null;

			// 0 為不排序, 還原原始順序
			if (sortDir == 0) {
				// A fresh list in load order; allItems itself is never reordered.
				adapter.visibleItems = new ArrayList<PositionItem>();

				for (PositionItem item : adapter.allItems) {
					adapter.visibleItems.add(item);
				}

			} else {
				// The sort moves items; selectedPosition follows the selected item below.
				Collections.sort(adapter.visibleItems, new RowComparator(sortKey, sortDir));
			}

			if (selected != null) {
				// Example: the highlighted item at index 3 moves to index 0 after sorting, so
				// selectedPosition becomes 0 and getView highlights row 0.
				selectedPosition = adapter.visibleItems.indexOf(selected);
			}

			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * 延伸查詢推播: a held symbol's new last price goes to each of its entries, then the rows and the
	 * totals are shown again. A push for a symbol no longer listed (after reset) is dropped.
	 */
	private KmmRequest.ResponseListener quoteListener = new KmmRequest.ResponseListener() {
		@Override
		public
		void onFinish() {
		}

		@Override
		public
		void onResult(final Packet packet) {
			// Decoding runs off the UI thread. The map lookup and price writes run on the UI
			// thread, where the map is also rebuilt and cleared.
			WorkerPool.execute(new Runnable() {
				@Override
				public
				void run() {
					final ExtendedOrderMessage.ExtendedRecord record = ExtendedOrderMessage.decode(packet.payload);
					account.screen2.activity.runOnUiThread(new Runnable() {
						@Override
						public
						void run() {
							// The key is built from the pushed market and code, and it finds
							// entries only if it equals a key built from an entry's kind and code
							// in onAccountSelected.
							List<BatchCodec.PositionEntry> entries = positionsByKey.get(new Symbol(record.market, record.code));

							// Pushes for other fields or unknown symbols are ignored, and so are
							// pushes while nothing is loaded. A non-null adapter also means
							// positions is set, which showTotals needs.
							if (record.fieldId != LAST_FIELD || entries == null || adapter == null) {
								return;
							}

							// Every entry under the key gets the price, so rows sharing one key
							// change together.
							for (BatchCodec.PositionEntry entry : entries) {
								entry.rank = record.value;
							}

							// The totals are recomputed over all positions, not just the changed
							// ones.
							showTotals();
							adapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	};

	/**
	 * 資料重置
	 */
	private
	void reset() {
		// Detaching the adapter leaves the list empty until the next position reply builds a new
		// one.
		list.setAdapter(null);
		sorter.clearSortIndicator();

		totalView.setText("");
		totalCostView.setText("");
		totalMarketValueView.setText("");

		adapter = null;
		selectedItem = null;
		selectedPosition = -1;
		positions = null;
		positionsByKey.clear();

		// lotQuery is not reset here; start resets all three queries.
		positionQuery.reset();
		quoteQuery.reset();
	}

	/**
	 * 合計: the totals under the list, from the loaded positions at their current prices.
	 */
	private
	void showTotals() {
		// summary and marketType add up every entry. notRealized and cost add up only entries
		// passing the eligibility test, so the percent is taken over the cost of those entries
		// alone.
		double summary = 0.0;
		double marketType = 0.0;
		double notRealized = 0.0;
		double cost = 0.0;
		for (int i = 0, size = positions.size(); i < size; i++) {
			BatchCodec.PositionEntry entry = positions.get(i);

			if (entry.rank != 0
				&& ((entry.key.suffix == '1' && (entry.note.equals("02") || entry.note.equals("04") || entry.note.equals("20")))
				|| entry.key.suffix != '1' && entry.note.equals("02"))) {

				// Example: count 1000, decoded price 12.5 and value 1150000 give 12500 - 11500 =
				// 1000. With sideC 'S' the amount becomes -1000.
				double lots = entry.count * PriceFormatter.decodePrice(entry.rank, entry.lot) - entry.value / 100.0;

				if (entry.sideC == 'S' && lots != 0.0) {
					lots = -lots;
				}

				notRealized += lots;
				// value is scaled by 100, so 1150000 counts as 11500; with the example above the
				// percent is 1000 / 11500 * 100, about 8.70.
				cost += entry.value / 100.0;
			}

			summary += entry.value / 100.0;
			marketType += entry.count * PriceFormatter.decodePrice(entry.rank, entry.lot);
		}

		totalCostView.setText(AppConfig.grouped2DecimalsAlt2.format(summary));
		totalMarketValueView.setText(AppConfig.grouped2DecimalsAlt2.format(marketType));

		// Zero on both gives a fixed zero text. Eligible entries with zero cost show '-' in place
		// of the percent, avoiding a division by zero.
		if (notRealized == 0.0 && cost == 0.0) {
			totalView.setText("0.00 (0.00)");
		} else if (cost != 0.0) {
			totalView.setText(String.format("%s (%s)", AppConfig.grouped2DecimalsAlt2.format(notRealized), AppConfig.format2Decimals.format(notRealized / cost * 100.0)));
		} else {
			totalView.setText(String.format("%s (-)", AppConfig.grouped2DecimalsAlt2.format(notRealized)));
		}

		// The color follows the sign of the unrealized total.
		if (notRealized > 0.0) {
			totalView.setTextColor(AppConfig.positiveAmountColor);
		} else if (notRealized < 0.0) {
			totalView.setTextColor(AppConfig.negativeAmountColor);
		} else {
			totalView.setTextColor(AppConfig.zeroAmountColor);
		}
	}

	@Override
	public
	void start() {
		// All three queries are reset; release calls this as well.
		positionQuery.reset();
		quoteQuery.reset();
		lotQuery.reset();
	}

	// (事件)帳戶選擇
	@Override
	public
	void onAccountSelected(DetailMessage.Entry entry) {
		// Only status 'S' shows the page and loads positions; any other status hides the page and
		// clears everything.
		if (entry.account.status == 'S') {
			accountEvent = entry;

			equityView.setVisibility(View.VISIBLE);

			// Flag '1' shows the grade, type and rate headers, and getView checks the same flag
			// for each row.
			if (entry.flag == '1') {
				headerGrade.setVisibility(View.VISIBLE);
				headerType.setVisibility(View.VISIBLE);
				headerRate.setVisibility(View.VISIBLE);

			} else {
				headerGrade.setVisibility(View.GONE);
				headerType.setVisibility(View.GONE);
				headerRate.setVisibility(View.GONE);
			}

			// Runs before the query is sent, so the old rows, totals and map are gone while the
			// reply is pending.
			reset();

			positionQuery.send(BatchCodec.encodeSingle(entry.account), new KmmRequest.ResponseListener() {
				@Override
				public
				void onFinish() {
				}

				@Override
				public
				void onResult(final Packet packet) {

					WorkerPool.execute(new Runnable() {
						@Override
						public
						void run() {
							final BatchCodec.BatchResult result = BatchCodec.parseBatch(packet.payload);
							account.screen2.activity.runOnUiThread(new Runnable() {
								@Override
								public
								void run() {
									// A reply for an account no longer selected is dropped.
									if (accountEvent != entry) {
										return;
									}
									// positions must be set before the adapter is built, because
									// EquityAdapter copies from it in its constructor.
									positions = result.entries;
									adapter = new EquityAdapter();

									list.setAdapter(adapter);
									sorter.clearSortIndicator();

									// Needs positions, which was just set.
									showTotals();

									List<Symbol> keys = new ArrayList<>();

									// Entries with equal keys share one list, and keys holds one
									// key per list in first-seen order for the subscription.
									positionsByKey.clear();

									for (BatchCodec.PositionEntry pos : positions) {
										Symbol key = new Symbol(pos.kind, pos.code);
										List<BatchCodec.PositionEntry> listx = positionsByKey.get(key);

										if (listx == null) {
											positionsByKey.put(key, listx = new ArrayList<>());
											keys.add(key);
										}

										listx.add(pos);
									}

									// 延伸查詢: the held symbols' last prices, pushed as they trade
									quoteQuery.send(ExtendedOrderMessage.encode(new byte[] { LAST_FIELD }, keys.toArray(new Symbol[0])), quoteListener);
								}
							});
						}
					});
				}
			});

		} else {
			// With accountEvent null, any pending position reply fails the account check and is
			// dropped.
			accountEvent = null;

			equityView.setVisibility(View.GONE);

			reset();
		}
	}
	/**
	 * The frame the page view was added to in the constructor.
	 */
	private FrameLayout contentLayout;

	@Override
	public
	void release() {

		// Release only resets the three queries; the view stays in the content frame.
		start();
	}

	/**
	 * Views of one row, looked up once when the row is inflated and kept as its tag for reuse.
	 */
	final
	class ItemViewHolder {

		public TextView symbol, grade, type, rate, available, average, last, unrealizedPercent;
		public TextView available2, actual2, amount, marketValue, unrealizedPl, realizedPl;
		public Button orderButton;
		public LinearLayout moreLayout;
	}

	/**
	 * One row: its entry plus whether its detail section is open. The state lives on the item, so
	 * it survives view recycling and re-sorting.
	 */
	final
	class PositionItem {

		public boolean expanded = false;
		public BatchCodec.PositionEntry position;

		public PositionItem(BatchCodec.PositionEntry position) {
			this.position = position;
		}
	}

	/**
	 * allItems keeps load order for clearing the sort; visibleItems is what the list shows and
	 * what sorting reorders.
	 */
	final
	class EquityAdapter extends BaseAdapter {

		List<PositionItem> allItems = new ArrayList<>();
		List<PositionItem> visibleItems = new ArrayList<>();

		public EquityAdapter() {

			// With no positions loaded the adapter is empty.
			if(positions == null) {
				return;
			}

			for (int i = 0, size = positions.size(); i < size; i++) {
				// Both lists hold the same PositionItem objects, so expanded state is shared
				// between them.
				PositionItem item = new PositionItem(positions.get(i));

				allItems.add(item);
				visibleItems.add(item);
			}
		}

		@Override
		public
		int getCount() {

			return visibleItems.size();
		}

		@Override
		public
		Object getItem(int position) {

			return visibleItems.get(position);
		}

		@Override
		public
		long getItemId(int position) {

			// The id is just the index in the current order, so it changes when rows are sorted.
			return position;
		}

		@Override
		public
		View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ItemViewHolder holder;

			// A recycled row already has its holder as the tag; only a new row is inflated and
			// looked up.
			if (view == null) {

				view = LayoutInflater.from(account.screen2.activity).inflate(R.layout.function_3000_equity_item, parent, false);

				holder = new ItemViewHolder();
				holder.symbol = (TextView) view.findViewById(R.id.tv_symbol);
				holder.grade = (TextView) view.findViewById(R.id.tv_grade);
				holder.type = (TextView) view.findViewById(R.id.tv_type);
				holder.rate = (TextView) view.findViewById(R.id.tv_rate);
				holder.available = (TextView) view.findViewById(R.id.tv_available);
				holder.average = (TextView) view.findViewById(R.id.tv_avg);
				holder.last = (TextView) view.findViewById(R.id.tv_last);
				holder.unrealizedPercent = (TextView) view.findViewById(R.id.tv_unrl_p);
				holder.available2 = (TextView) view.findViewById(R.id.tv_available2);
				holder.actual2 = (TextView) view.findViewById(R.id.tv_actual2);
				holder.amount = (TextView) view.findViewById(R.id.tv_amount);
				holder.marketValue = (TextView) view.findViewById(R.id.tv_market_value);
				holder.unrealizedPl = (TextView) view.findViewById(R.id.tv_unrealized_pl);
				holder.realizedPl = (TextView) view.findViewById(R.id.tv_realized_pl);
				holder.orderButton = (Button) view.findViewById(R.id.btn_order);
				holder.moreLayout = (LinearLayout) view.findViewById(R.id.layout_more);

				view.setTag(holder);

			} else {

				holder = (ItemViewHolder) view.getTag();
			}

			PositionItem item = (PositionItem) getItem(position);
			final BatchCodec.PositionEntry entry = item.position;

			// The listener is set on every bind, because a recycled button would otherwise still
			// open the entry it showed before.
			holder.orderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public
				void onClick(View v) {
					final Symbol symbol = new Symbol(entry.kind, entry.code);

					// The order screen opens only when the trading-unit reply arrives.
					lotQuery.send(QuotePacket.encode(symbol), new KmmRequest.ResponseListener() {
						@Override
						public
						void onFinish() {

						}

						@Override
						public
						void onResult(final Packet packet) {

							WorkerPool.execute(new Runnable() {
								@Override
								public
								void run() {
									final QuotePacket.QuoteResult quoteResult = QuotePacket.parse(packet.payload);

									account.screen2.activity.runOnUiThread(new Runnable() {
										@Override
										public
										void run() {
											Symbol target = new Symbol(symbol.type, symbol.text);
											target.negativeSign = entry.sideA;
											target.positiveSign = entry.sideC;

											// The order is prefilled from this row's entry:
											// account key and held quantity.
											Format format = new Format(target);
											format.separator = 'S';
											format.accountKey = entry.key;
											format.quantity = entry.quantity;

											// 下單數量取整為交易單位的倍數
											if (quoteResult.records.isEmpty() == false) {
												QuotePacket.QuoteRecord quote = quoteResult.records.get(0);

												// A quantity above one unit is rounded down to a
												// multiple of it, so 1250 with lotSize 100 becomes
												// 1200. A quantity at or below lotSize, such as 50,
												// stays as is, and a reply with no record leaves the
												// quantity unchanged.
												if (format.quantity > quote.lotSize && (format.quantity % quote.lotSize != 0)) {
													format.quantity = format.quantity - (format.quantity % quote.lotSize);
												}
											}

											account.dispatchEvent(account, ScreenEvent.ScreenEventType.Open1000, format);
										}
									});
								}
							});
						}
					});
				}
			});

			// Expanded state comes from the item, not from the recycled view.
			if (item.expanded == true) {
				holder.moreLayout.setVisibility(View.VISIBLE);

			} else {
				holder.moreLayout.setVisibility(View.GONE);
			}

			int colorSlot;

			// sideA '1' and '2' add a -U or -R suffix; RowComparator builds the same text when
			// sorting by symbol.
			if (entry.sideA == '1') {
				holder.symbol.setText(entry.code + "-U");

			} else if (entry.sideA == '2') {
				holder.symbol.setText(entry.code + "-R");

			} else {
				holder.symbol.setText(entry.code);
			}

			colorSlot = AppConfig.zeroAmountColor;

			// accountEvent is read for every row, and reset detaches the adapter whenever it is
			// cleared.
			if (accountEvent.flag == '1') {
				holder.grade.setText(entry.sideB + "");
				holder.grade.setVisibility(View.VISIBLE);
				holder.type.setText(entry.sideC + "");
				holder.type.setVisibility(View.VISIBLE);
				// Zero shows as blank; otherwise only the low eight bits print, so -1 shows as
				// 255.
				holder.rate.setText(entry.flags != 0 ? ((entry.flags & 0xFF) + "") : "");
				holder.rate.setVisibility(View.VISIBLE);

			} else {
				holder.grade.setText("");
				holder.grade.setVisibility(View.GONE);
				holder.type.setText("");
				holder.type.setVisibility(View.GONE);
				holder.rate.setText("");
				holder.rate.setVisibility(View.GONE);
			}

			holder.available.setText(AppConfig.groupedNoDecimal.format(entry.quantity));
			// cost is scaled by 100, so 1150 shows as 11.50.
			holder.average.setText(AppConfig.format2Decimals.format(entry.cost / 100.0));

			// A rank of 0 shows '-' here and also fails the eligibility test below.
			if (entry.rank != 0) {
				holder.last.setText(PriceFormatter.formatPrice(entry.rank, entry.lot));

			} else {
				holder.last.setText("-");
			}

			// Same eligibility test as the totals in showTotals. All three copies must
			// change together, or the rows and the totals will disagree.
			if (entry.rank != 0
				&& ((entry.key.suffix == '1' && (entry.note.equals("02") || entry.note.equals("04") || entry.note.equals("20")))
				|| entry.key.suffix != '1' && entry.note.equals("02"))) {

				// Same amount as in showTotals. The percent is taken over value / 100, and a zero
				// value shows '-'.
				double currentProfit = entry.count * PriceFormatter.decodePrice(entry.rank, entry.lot) - entry.value / 100.0;

				if (entry.sideC == 'S' && currentProfit != 0.0) {
					currentProfit = -currentProfit;
				}

				if (entry.value != 0) {
					holder.unrealizedPercent.setText(AppConfig.format2Decimals.format(currentProfit / (entry.value / 100.0) * 100.0));

				} else {
					holder.unrealizedPercent.setText("-");
				}

				if (currentProfit > 0.0) {
					colorSlot = AppConfig.positiveAmountColor;

				} else if (currentProfit < 0.0) {
					colorSlot = AppConfig.negativeAmountColor;

				} else {
					colorSlot = AppConfig.zeroAmountColor;
				}

			} else {
				holder.unrealizedPercent.setText("-");
				colorSlot = AppConfig.zeroAmountColor;
			}

			// These first-line fields share the color of the unrealized result.
			holder.symbol.setTextColor(colorSlot);
			holder.grade.setTextColor(colorSlot);
			holder.type.setTextColor(colorSlot);
			holder.rate.setTextColor(colorSlot);
			holder.available.setTextColor(colorSlot);
			holder.average.setTextColor(colorSlot);
			holder.last.setTextColor(colorSlot);
			holder.unrealizedPercent.setTextColor(colorSlot);
			holder.available2.setText(AppConfig.groupedNoDecimal.format(entry.quantity));
			holder.actual2.setText(AppConfig.groupedNoDecimal.format(entry.count));
			holder.amount.setText(AppConfig.grouped2DecimalsAlt2.format(entry.value / 100.0));

			if (entry.rank != 0) {
				// Count times the decoded price, the same term used for unrealized P/L.
				holder.marketValue.setText(AppConfig.grouped2DecimalsAlt2.format((double) entry.count * PriceFormatter.decodePrice(entry.rank, entry.lot)));

			} else {
				holder.marketValue.setText("-");
			}

			final int colors;

			if (entry.rank != 0
				&& ((entry.key.suffix == '1' && (entry.note.equals("02") || entry.note.equals("04") || entry.note.equals("20")))
				|| entry.key.suffix != '1' && entry.note.equals("02"))) {
				// Shown as amount with percent: the example from showTotals displays 1000 and
				// about 8.70.
				double lots = (double) entry.count * PriceFormatter.decodePrice(entry.rank, entry.lot) - entry.value / 100.0;

				if (entry.sideC == 'S' && lots != 0) {
					lots = -lots;
				}

				if (entry.value != 0) {
					holder.unrealizedPl.setText(String.format("%s (%s)", AppConfig.grouped2DecimalsAlt2.format(lots), AppConfig.format2Decimals.format(lots / (entry.value / 100.0) * 100.0)));

				} else {
					holder.unrealizedPl.setText(String.format("%s (-)", AppConfig.grouped2DecimalsAlt2.format(lots)));
				}

				if (lots > 0) {
					colors = AppConfig.positiveAmountColor;

				} else if (lots < 0) {
					colors = AppConfig.negativeAmountColor;

				} else {
					colors = AppConfig.zeroAmountColor;
				}

			} else {
				holder.unrealizedPl.setText("- (-)");
				colors = AppConfig.zeroAmountColor;
			}

			holder.unrealizedPl.setTextColor(colors);

			if (entry.marketValue != 0) {
				// entry.marketValue is scaled by 100 and colored by its sign; zero shows '-'.
				double lots = entry.marketValue / 100.0;
				holder.realizedPl.setText(AppConfig.grouped2DecimalsAlt2.format(lots));

				if (lots > 0.0) {
					colorSlot = AppConfig.positiveAmountColor;

				} else if (lots < 0.0) {
					colorSlot = AppConfig.negativeAmountColor;

				} else {
					colorSlot = AppConfig.zeroAmountColor;
				}

			} else {
				holder.realizedPl.setText("-");
				colorSlot = AppConfig.zeroAmountColor;
			}

			holder.realizedPl.setTextColor(colorSlot);

			// The highlight is redrawn from selectedPosition on each bind, because recycled views
			// keep their old background.
			if (selectedPosition != -1 && position == selectedPosition) {
				view.setBackgroundResource(R.drawable.listview_selected);

			} else {
				view.setBackground(null);
			}

			return view;
		}
	}

	/**
	 * Key 0 orders by displayed symbol text, 6 by decoded price and 7 by unrealized percent; any
	 * other key leaves rows equal.
	 */
	final
	class RowComparator implements Comparator {

		private int sortKey;
		private int sortOrder;

		public RowComparator(int sortKey, int sortDir) {
			this.sortKey = sortKey;
			this.sortOrder = sortDir;
		}

		@Override
		public
		int compare(Object l, Object r) {
			PositionItem x = (PositionItem) l;
			PositionItem y = (PositionItem) r;
			int result;

			switch (sortKey) {
			case 0:
				final String xc, yc;

				if (x.position.sideA == '1') {
					xc = x.position.code + "-U";

				} else if (x.position.sideA == '2') {
					xc = x.position.code + "-R";

				} else {
					xc = x.position.code;
				}

				if (y.position.sideA == '1') {
					yc = y.position.code + "-U";

				} else if (y.position.sideA == '2') {
					yc = y.position.code + "-R";

				} else {
					yc = y.position.code;
				}

				// Plain string order, so 'ABC' comes before 'ABC-R'.
				result = xc.compareTo(yc);
				break;
			case 6: {
				double xp = PriceFormatter.decodePrice(x.position.rank, x.position.lot);
				double yp = PriceFormatter.decodePrice(y.position.rank, y.position.lot);

				if (xp > yp) {
					result = 1;

				} else if (xp < yp) {
					result = -1;

				} else {
					result = 0;
				}

				break;
			}
			case 7: {
				// A row with no price or zero value keeps negative infinity, so it comes first
				// ascending and last descending.
				double xu = Double.NEGATIVE_INFINITY;
				double yu = Double.NEGATIVE_INFINITY;

				for (int i = 0; i < 2; i++) {
					BatchCodec.PositionEntry entry = i == 0 ? x.position : y.position;
					double current = Double.NEGATIVE_INFINITY;

					if (entry.rank != 0 && entry.value != 0) {
						double lost = entry.count * PriceFormatter.decodePrice(entry.rank, entry.lot) - (double) entry.value / 100;

						if (entry.sideC == 'S' && lost != 0.0) {
							lost = -lost;
						}

						// Example: an amount of 1000 over value 1150000, that is 11500, gives
						// about 8.70.
						current = lost / (entry.value / 100.0) * 100.0;
					}

					if (i == 0) {
						xu = current;

					} else {
						yu = current;
					}
				}

				if (xu > yu) {
					result = 1;

				} else if (xu < yu) {
					result = -1;

				} else {
					result = 0;
				}

				break;
			}
			default:
				result = 0;
				break;
			}

			// 2 為遞減排序
			if (sortOrder == 2) {
				result = -result;
			}

			return result;
		}
	}
}
