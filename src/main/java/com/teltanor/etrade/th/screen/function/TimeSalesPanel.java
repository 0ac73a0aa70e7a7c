/*
 * Shows the latest trades of one symbol as a vertical stack of rows in a single LinearLayout. bind
 * clears the rows, stores the symbol in stock and sends one request through the shared
 * HoldingListParser. The reply is parsed on a WorkerPool thread and handed back to the UI thread,
 * where it is drawn only if its first holding still matches stock. showLots walks the lots from
 * newest to oldest and inflates at most ROWS rows, coloring each by its side.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.ItemView;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.HoldingListParser;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;

/**
 * 即時成交 tab of the quote page: the latest trades of the bound symbol, newest first, in the rows
 * of the time and sales page.
 */
public final class TimeSalesPanel implements ItemView {

	/** Trades asked for and shown. */
	static final int ROWS = 10;

	private ScreenFunction function;
	LinearLayout view;
	private HoldingListParser request;
	/**
	 * Written by bind and read on the UI thread when a reply lands; null means nothing is bound,
	 * so every reply is dropped.
	 */
	Symbol stock;

	public TimeSalesPanel(ScreenFunction function, ViewGroup container) {
		this.function = function;
		view = new LinearLayout(function.screen2.activity);
		view.setOrientation(LinearLayout.VERTICAL);
		request = new HoldingListParser(function.screen2.activity, function.screen2.screenType);
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void bind(Symbol symbol) {
		stock = symbol;
		// Reset and clear before sending, so a null symbol, or a reply that is never drawn, leaves
		// the panel empty rather than showing the previous symbol's trades.
		request.reset();
		view.removeAllViews();
		if (symbol == null) return;

		request.send(HoldingListParser.build(symbol, (byte) 1, ROWS, 0, new TimeOfDay(0, 0)), new KmmRequest.ResponseListener() {
			@Override
			public void onFinish() {
			}

			@Override
			public void onResult(final Packet packet) {
				WorkerPool.execute(new Runnable() {
					@Override
					public void run() {
						final HoldingListParser.HoldingList list = HoldingListParser.parse(packet.payload);
						function.screen2.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A reply for a symbol that is no longer bound is dropped.
								if (list.holdings.isEmpty()) return;
								HoldingListParser.Holding holding = list.holdings.get(0);
								// stock is read when this runs, not when the request was sent, so
								// a reply for symbol A that arrives after bind switched to symbol
								// B fails the symbol test and draws nothing.
								if (stock == null || holding.kind != stock.type || !holding.symbol.equals(stock.text)) return;
								showLots(holding);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Lots come oldest first, so the rows are added from the end. Sides 0 and 2 are sells, 1, 3
	 * and 4 buys, as on the time and sales page.
	 */
	void showLots(HoldingListParser.Holding holding) {
		view.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(function.screen2.activity);
		// Walks from the last lot back and stops at ROWS rows: with 15 lots, indexes 14 down to 5
		// are shown and the 5 oldest are dropped; with 3 lots only 3 rows appear.
		for (int i = holding.lots.size() - 1; i >= 0 && view.getChildCount() < ROWS; i--) {
			HoldingListParser.HoldingLot lot = holding.lots.get(i);
			View row = inflater.inflate(R.layout.function_2031_p2_listitem, view, false);
			boolean sell = lot.side == 0 || lot.side == 2;
			boolean buy = lot.side == 1 || lot.side == 3 || lot.side == 4;
			// A side outside 0 to 4 is neither sell nor buy: its side text is empty and its volume
			// gets noSideVolumeColor.
			int color = sell ? AppConfig.colorSlot20 : buy ? AppConfig.buySideColor : AppConfig.noSideVolumeColor;

			((TextView) row.findViewById(R.id.tv_time)).setText(lot.costValue.toString());
			TextView side = (TextView) row.findViewById(R.id.tv_side);
			side.setText(sell ? "S" : buy ? "B" : "");
			side.setTextColor(color);
			TextView vol = (TextView) row.findViewById(R.id.tv_vol);
			vol.setText(AppConfig.groupedNoDecimal.format(lot.marketValue));
			vol.setTextColor(color);
			TextView price = (TextView) row.findViewById(R.id.tv_price);
			price.setText(PriceFormatter.formatPrice(lot.quantity, holding.market));
			PriceFormatter.colorizePriceWithBackground(price, lot.quantity, holding.quantity, holding.availableQty, holding.frozenQty);
			view.addView(row);
		}
	}

	@Override
	public void onShow() {
		// As in the other tabs, showing and hiding only cancel the request; bind loads again.
		request.reset();
	}

	@Override
	public void onHide() {
		request.reset();
	}
}
