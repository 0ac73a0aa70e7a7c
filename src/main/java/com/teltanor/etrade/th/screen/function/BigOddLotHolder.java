/*
 * Shows the deal count, volume and value for three rows of one symbol: main board, big lot and odd
 * lot. bind clears the views and sends four requests. The account-summary reply is the snapshot
 * that supplies the three HoldingEntry objects. The position, order and quote streams then patch
 * those objects in place and redraw the changed row. Every reply is decoded on a worker thread and
 * applied on the UI thread, so the shared fields are read and written only there. Live replies are
 * ignored until the snapshot arrives, and onShow and onHide both reset all four requests.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ItemView;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountSummaryResponse;
import com.teltanor.etrade.th.records.AccountSummaryResponse.HoldingEntry;
import com.teltanor.etrade.th.records.AccountSummaryResponse.HoldingTable;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderMessage;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.QuoteMessage2;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class BigOddLotHolder implements ItemView {
	private TextView mainDealsView, mainVolView, mainValueView;
	private TextView bigLotDealsView, bigLotVolView, bigLotValueView;
	private TextView oddLotDealsView, oddLotVolView, oddLotValueView;

	private View rootView;
	/**
	 * The bound symbol with its star removed; the three live streams drop any reply whose symbol
	 * type or text does not match it.
	 */
	Symbol currentItem;

	/**
	 * Each request object is created once in the constructor and reused for every bind; only bind
	 * sends them.
	 */
	private AccountSummaryResponse oddLotRequest;
	private PositionMessage2 mainRequest;
	private QuoteMessage2 priceRequest;
	private OrderMessage volumeRequest;

	ScreenFunction page;

	/**
	 * Set only by the snapshot reply and cleared by bind; while it is null, the position, order
	 * and quote replies are discarded.
	 */
	HoldingTable snapshot;
	/**
	 * Taken from the snapshot's holdings list by kind (1 main, 2 big lot, 3 odd lot); live updates
	 * change these same objects, so the snapshot's entries change with them.
	 */
	HoldingEntry mainEntry, bigLotEntry, oddLotEntry;

	/**
	 * Formats one entry and writes it to the row chosen by its kind; a null entry, or a kind other
	 * than 1, 2 or 3, draws nothing.
	 */
	private void showEntry(HoldingEntry entry) {
		if (entry == null)
			return;
		String deals = AppConfig.groupedNoDecimal.format(entry.code);
		String volume = AppConfig.groupedNoDecimal.format(entry.quantity);
		// cost is an unsigned 32-bit mantissa, flag its power-of-ten exponent
		String value = AppConfig.groupedNoDecimal.format((entry.cost & 0xFFFFFFFFL) * Math.pow(10, entry.flag));
		if (entry.kind == 1) {
			mainDealsView.setText(deals);
			mainVolView.setText(volume);
			mainValueView.setText(value);
		} else if (entry.kind == 2) {
			bigLotDealsView.setText(deals);
			bigLotVolView.setText(volume);
			bigLotValueView.setText(value);
		} else if (entry.kind == 3) {
			oddLotDealsView.setText(deals);
			oddLotVolView.setText(volume);
			oddLotValueView.setText(value);
		}
	}

	public BigOddLotHolder(ScreenFunction screenFunction, ViewGroup container) {
		page = screenFunction;
		View mainLayout = LayoutInflater.from(page.screen2.activity).inflate(R.layout.function_2031_p2_big_odd, container, false);
		mainDealsView = (TextView) mainLayout.findViewById(R.id.tv_main_deals);
		mainVolView = (TextView) mainLayout.findViewById(R.id.tv_main_vol);
		mainValueView = (TextView) mainLayout.findViewById(R.id.tv_main_value);
		bigLotDealsView = (TextView) mainLayout.findViewById(R.id.tv_big_lot_deals);
		bigLotVolView = (TextView) mainLayout.findViewById(R.id.tv_big_lot_vol);
		bigLotValueView = (TextView) mainLayout.findViewById(R.id.tv_big_lot_value);
		oddLotDealsView = (TextView) mainLayout.findViewById(R.id.tv_odd_lot_deals);
		oddLotVolView = (TextView) mainLayout.findViewById(R.id.tv_odd_lot_vol);
		oddLotValueView = (TextView) mainLayout.findViewById(R.id.tv_odd_lot_value);
		rootView = mainLayout;

		oddLotRequest = new AccountSummaryResponse(page.screen2.activity, page.screen2.screenType);
		mainRequest = new PositionMessage2(page.screen2.activity, page.screen2.screenType);
		priceRequest = new QuoteMessage2(page.screen2.activity, page.screen2.screenType);
		volumeRequest = new OrderMessage(page.screen2.activity, page.screen2.screenType);
	}

	@Override
	public View getView() {
		return rootView;
	}

	@Override
	public void bind(Symbol symbol) {
		// The plain symbol is kept; its starred form, when withStar returns one, is added only to
		// the position and order watch lists.
		if (symbol != null)
			symbol = symbol.withoutStar();
		currentItem = symbol;
		// Clearing the snapshot blocks live replies until the new symbol's snapshot is applied.
		snapshot = null;
		mainDealsView.setText("");
		mainVolView.setText("");
		mainValueView.setText("");
		bigLotDealsView.setText("");
		bigLotVolView.setText("");
		bigLotValueView.setText("");
		oddLotDealsView.setText("");
		oddLotVolView.setText("");
		oddLotValueView.setText("");

		// With no symbol the views stay blank and no request is sent.
		if (symbol == null)
			return;
		final List<Symbol> watchSymbols = new ArrayList<Symbol>();
		watchSymbols.add(symbol);
		Symbol symbolStar = symbol.withStar();
		if (symbolStar != null) {
			watchSymbols.add(symbolStar);
		}

		// Position replies set the volume and value of the main or odd-lot row, or zero all three
		// rows when the record's flag is -1.
		mainRequest.send(PositionMessage2.encode(watchSymbols), new KmmRequest.ResponseListener() {

			@Override
			public void onResult(final Packet packet) {
				page.screen2.runOnWorkerThread(new Runnable() {
					@Override
					public void run() {
						final PositionMessage2.PositionRecord record = PositionMessage2.decode(packet.payload);
						page.screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A live update is dropped until the snapshot has set mainEntry,
								// bigLotEntry and oddLotEntry. The flag -1 branch below skips any
								// of the three that the snapshot left unset.
								if (snapshot == null)
									return;
								// startsWith lets both the plain code and its "**" form match the
								// bound symbol; the type must match as well.
								if (currentItem == null || currentItem.type != record.type || !record.orderNo.startsWith(currentItem.text))
									return;
								// A flag of -1 zeroes code, quantity, cost and value in each entry
								// that exists, then redraws all three rows.
								if (record.flag == -1) {
									if (mainEntry != null) {
										mainEntry.code = 0;
										mainEntry.quantity = 0;
										mainEntry.cost = 0;
										mainEntry.value = 0;
									}
									if (bigLotEntry != null) {
										bigLotEntry.code = 0;
										bigLotEntry.quantity = 0;
										bigLotEntry.cost = 0;
										bigLotEntry.value = 0;
									}
									if (oddLotEntry != null) {
										oddLotEntry.code = 0;
										oddLotEntry.quantity = 0;
										oddLotEntry.cost = 0;
										oddLotEntry.value = 0;
									}
									showEntry(mainEntry);
									showEntry(bigLotEntry);
									showEntry(oddLotEntry);
									return;
								}
								HoldingEntry target;
								// a "**" suffix marks the odd-lot symbol
								if (record.orderNo.endsWith("**")) {
									target = oddLotEntry;
								} else {
									target = mainEntry;
								}
								if (target == null)
									return;
								// high becomes the volume and flags becomes the value mantissa;
								// the deal count is left to the order stream.
								target.quantity = record.high;
								target.cost = record.flags;
								showEntry(target);
							}
						});
					}
				});
			}

			@Override
			public void onFinish() {
			}
		});
		// Each accepted order reply adds one deal to the matching row.
		volumeRequest.send(OrderMessage.encodeAll(watchSymbols.toArray(new Symbol[] {})), new KmmRequest.ResponseListener() {
			@Override
			public void onResult(final Packet packet) {
				page.screen2.runOnWorkerThread(new Runnable() {
					@Override
					public void run() {
						final OrderMessage.OrderRecord record = OrderMessage.decode(packet.payload);
						page.screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (snapshot == null)
									return;
								if (currentItem == null || currentItem.type != record.symbolType || !record.code.startsWith(currentItem.text))
									return;
								// A tick number of -1 carries no deal and must not bump the count.
								if (record.tickNumber == -1)
									return;
								HoldingEntry target;
								if (record.code.endsWith("**")) {
									target = oddLotEntry;
								} else {
									// Plain-code ticks with flagB 1 count toward the big-lot row;
									// all other plain-code ticks count toward main.
									if (record.flagB == 1)
										target = bigLotEntry;
									else
										target = mainEntry;
								}
								if (target == null)
									return;
								// The count starts from the snapshot's value and grows by one per
								// tick until a new snapshot or a flag -1 position reply resets it.
								target.code++;
								showEntry(target);
							}
						});
					}
				});
			}

			@Override
			public void onFinish() {
			}
		});
		// Only the plain symbol is requested here, and a reply must equal its text exactly; it
		// sets the big-lot row's volume and value mantissa.
		priceRequest.send(QuoteMessage2.encode(symbol), new KmmRequest.ResponseListener() {

			@Override
			public void onResult(final Packet packet) {
				page.screen2.runOnWorkerThread(new Runnable() {
					@Override
					public void run() {
						final QuoteMessage2.QuoteRecord record = QuoteMessage2.decode(packet.payload);
						page.screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (snapshot == null)
									return;
								if (currentItem == null || currentItem.type != record.type || !record.orderNo.equals(currentItem.text))
									return;
								HoldingEntry target = bigLotEntry;
								if (target == null)
									return;
								target.quantity = record.value;
								target.cost = record.code;
								showEntry(target);
							}
						});
					}
				});
			}

			@Override
			public void onFinish() {
			}
		});
		oddLotRequest.send(AccountSummaryResponse.serialize(symbol), new KmmRequest.ResponseListener() {
			@Override
			public void onResult(final Packet packet) {
				WorkerPool.execute(new Runnable() {
					@Override
					public void run() {
						final HoldingTable table = AccountSummaryResponse.parse(packet.payload);
						page.screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Setting snapshot lets live replies through; because this runs on
								// the UI thread, no live reply can interleave with the loop below.
								snapshot = table;
								for (int i = 0, s = table.holdings.size(); i < s; ++i) {
									HoldingEntry entry = table.holdings.get(i);
									// Holdings of any other kind are skipped and are not drawn.
									if (entry.kind == 1)
										mainEntry = entry;
									else if (entry.kind == 2)
										bigLotEntry = entry;
									else if (entry.kind == 3)
										oddLotEntry = entry;
									else
										continue;
									showEntry(entry);
								}
							}
						});
					}
				});
			}

			@Override
			public void onFinish() {
			}
		});
	}

	@Override
	public void onShow() {
		// Showing resets the four requests just as hiding does; only bind sends them again.
		onHide();
	}

	@Override
	public void onHide() {
		oddLotRequest.reset();
		mainRequest.reset();
		priceRequest.reset();
		volumeRequest.reset();
	}
}
