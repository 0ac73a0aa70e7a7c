/*
 * Loads the full order list into the screen. The payload is decoded off the UI thread. On the UI
 * thread the records then replace the screen's cached list, their distinct symbols go to
 * loadSymbols, and buildFilteredOrderList runs after that.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountInfoCodec;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Callback for loading the full order list */
final class OrderListLoadCallback implements KmmRequest.ResponseListener {
	private final OrderBookScreen screen;

	OrderListLoadCallback(OrderBookScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void onFinish() {
	}

	@Override
	public final void onResult(final Packet packet) {
		WorkerPool.execute(new Runnable() {
			public final void run() {
				final AccountInfoCodec.RecordList list = AccountInfoCodec.readRecords(packet.payload);
				screen.screen2.activity.runOnUiThread(new Runnable() {
					public final void run() {
						screen.orderRecords = list.records;
						List<Symbol> symbols = new ArrayList<Symbol>();
						// The set gives fast duplicate checks, judged by Symbol's equals and
						// hashCode, while the list keeps the order in which symbols first appear;
						// e.g. records for A, B, A give symbols A, B.
						Set<Symbol> seen = new HashSet<Symbol>();
						int size = list.records.size();
						for (int i = 0; i < size; i++) {
							AccountInfoCodec.Record record = list.records.get(i);
							Symbol sym = new Symbol(record.statusCode,
									record.name);
							if (!seen.contains(sym)) {
								symbols.add(sym);
								seen.add(sym);
							}
						}
						screen.loadSymbols(symbols);
						screen.buildFilteredOrderList();
					}
				});
			}
		});
	}
}
