/*
 * Applies one pushed order record to the order book screen. The payload is parsed on the screen's
 * worker thread. On the UI thread the record then updates the symbol list, the cached
 * orderRecords, the list view and, for the selected order, the pending change in the detail
 * holder. Pushes that arrive before orderRecords is loaded are dropped.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.component.KGIListView;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountInfoCodec;
import com.teltanor.etrade.th.records.HoldingsCodec;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ListRecordCodec2;
import com.teltanor.transport.Packet;

/** Callback for real-time order status updates */
final class OrderUpdatePushCallback implements KmmRequest.ResponseListener {
	private final OrderBookScreen screen;

	OrderUpdatePushCallback(OrderBookScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void onFinish() {
	}

	@Override
	public final void onResult(final Packet packet) {
		screen.screen2.runOnWorkerThread(new Runnable() {
			@Override
			public final void run() {
				final AccountInfoCodec.Record record = ListRecordCodec2
						.parse(packet.payload);
				screen.screen2.activity.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						if (screen.orderRecords == null) {
							return;
						}
						// Mode 17 is handled as a removal: the record leaves both the cache and
						// the list.
						boolean isCancel = record.mode == 17;
						OrderBookScreen.SymbolItem newSymbol = screen.new SymbolItem(
								new Symbol(record.statusCode, record.name));
						if (!screen.symbolItems.contains(newSymbol)) {
							screen.symbolItems.add(newSymbol);
							screen.symbolAdapter.notifyDataSetChanged();
						}
						// An existing record is replaced at the same index so its position is
						// kept; a new one goes to the front, e.g. a first push for an order lands
						// at index 0.
						int existIdx = screen.orderRecords.indexOf(record);
						if (isCancel) {
							if (existIdx >= 0) {
								screen.orderRecords.remove(existIdx);
							}
						} else if (existIdx >= 0) {
							screen.orderRecords.remove(existIdx);
							screen.orderRecords.add(existIdx, record);
						} else {
							screen.orderRecords.add(0, record);
						}
						boolean showRecord = !isCancel
								& screen.isOrderVisible(record);
						OrderBookScreen.OrderItem orderItem = screen.new OrderItem(record);
						// A row already listed is refreshed in place in both items and
						// visibleItems when it should show, and removed otherwise. Removing the
						// selected order also clears the selection, the pending change and the
						// detail, history and deal holders.
						if (screen.orderItems.indexOf(orderItem) >= 0) {
							if (showRecord) {
								KGIListView lv = screen.orderListView;
								int idx = lv.items.indexOf(orderItem);
								if (idx >= 0) {
									lv.items.remove(idx);
									lv.items.add(idx, orderItem);
								}
								idx = lv.visibleItems.indexOf(orderItem);
								if (idx >= 0) {
									lv.visibleItems.remove(idx);
									lv.visibleItems.add(idx, orderItem);
								}
								lv.adapter.notifyDataSetChanged();
							} else {
								screen.orderListView.removeItem(orderItem);
								if (screen.selectedOrder != null
										&& screen.selectedOrder.equals(record)) {
									screen.selectedOrder = null;
									screen.pendingChange = null;
									screen.detailHolder.clear();
									screen.historyHolder.clear();
									screen.dealHolder.clear();
								}
							}
						} else if (showRecord) {
							screen.orderListView.addItem(orderItem);
						}
						if (screen.selectedOrder != null
								&& screen.selectedOrder.equals(record)) {
							// The pending change is refreshed only when its first order matches
							// the record on status code, name, account id, code, and owner against
							// branch.
							if (!screen.pendingChange.orders.isEmpty()) {
								HoldingsCodec.OrderRecord order = screen.pendingChange.orders
										.get(0);
								if (order.statusCode == record.statusCode
										&& order.name.equals(record.name)
										&& order.accountId
												.equals(record.accountId)
										&& order.owner.equals(record.branch)
										&& order.code.equals(record.code)) {
									// Some fields map under other names: cost takes
									// orderCondition, expiry takes time, mark takes mode and
									// volume takes serial. Branch and owner are swapped, as in the
									// match above.
									order.typeCode = record.typeCode;
									order.market = record.market;
									order.category = record.category;
									order.quantity = record.quantity;
									order.cost = record.orderCondition;
									order.side = record.side;
									order.price = record.price;
									order.fee = record.fee;
									order.tax = record.tax;
									order.total = record.total;
									order.kind = record.kind;
									order.memo = record.memo;
									// Subtracting 48 turns a digit character code into its value,
									// e.g. '3' (51) becomes 3.
									order.level = (byte) (record.level - 48);
									order.count = record.count;
									order.date = record.date;
									order.expiry = record.time;
									order.channel = record.channel;
									order.mark = record.mode;
									order.region = record.region;
									order.description = record.description;
									order.branch = record.owner;
									order.extra = record.extra;
									order.option = record.option;
									order.volume = record.serial;
									screen.detailHolder.update(
											screen.selectedOrder,
											screen.pendingChange);
								}
							}
						}
					}
				});
			}
		});
	}
}
