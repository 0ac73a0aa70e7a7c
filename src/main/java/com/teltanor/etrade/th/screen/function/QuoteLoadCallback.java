/*
 * Shows three summary amounts for the account selected in the screen's spinner. The reply is
 * parsed on a WorkerPool thread, and on the UI thread only its first slot is used. The payload
 * type, and so which three fields are shown, depends on the slot key's status and the slot kind.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.TypedRecordCodec;
import com.teltanor.transport.Packet;

/** Callback for loading the account summary values of the selected account */
final class QuoteLoadCallback implements KmmRequest.ResponseListener {
	private final OrderBookScreen screen;

	QuoteLoadCallback(OrderBookScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void onFinish() {
	}

	@Override
	public final void onResult(final Packet packet) {
		WorkerPool.execute(new Runnable() {
			public final void run() {
				final TypedRecordCodec.SlotList response = TypedRecordCodec
						.parseSlots(packet.payload);
				screen.screen2.activity.runOnUiThread(new Runnable() {
					public final void run() {
						// An empty reply leaves the previous values on screen.
						if (response.slots.isEmpty())
							return;
						TypedRecordCodec.Slot slot = response.slots.get(0);
						OrderBookScreen.AccountItem account = (OrderBookScreen.AccountItem) screen.accountSpinner
								.getSelectedItem();
						// A reply whose key does not match the selected account is dropped, so a
						// late reply for an account chosen earlier cannot overwrite the display.
						if (!slot.key.equals(account.account.account)) {
							return;
						}
						if (slot.payload == null)
							return;
						// Status 'S' with a kind other than '1' carries totals, status 'S' with
						// kind '1' carries details, and any other status carries a summary.
						if (slot.key.status == 'S') {
							if (slot.kind != '1') {
								TypedRecordCodec.TotalRecord totals = (TypedRecordCodec.TotalRecord) slot.payload;
								// Each amount is divided by 100.0 before formatting, e.g. 123456
								// becomes 1234.56.
								screen.accountValue1
										.setText(AppConfig.grouped2DecimalsAlt2.format(totals.bidTotal / 100.0));
								screen.accountValue2
										.setText(AppConfig.grouped2DecimalsAlt2.format(totals.askTotal / 100.0));
								screen.accountValue3
										.setText(AppConfig.grouped2DecimalsAlt2.format(totals.netTotal / 100.0));
								return;
							}
							TypedRecordCodec.DetailRecord details = (TypedRecordCodec.DetailRecord) slot.payload;
							screen.accountValue1
									.setText(AppConfig.grouped2DecimalsAlt2.format(details.value1 / 100.0));
							screen.accountValue2
									.setText(AppConfig.grouped2DecimalsAlt2.format(details.value2 / 100.0));
							screen.accountValue3
									.setText(AppConfig.grouped2DecimalsAlt2.format(details.value3 / 100.0));
						} else {
							TypedRecordCodec.SummaryRecord summary = (TypedRecordCodec.SummaryRecord) slot.payload;
							screen.accountValue1
									.setText(AppConfig.grouped2DecimalsAlt2.format(summary.lineAvailable / 100.0));
							screen.accountValue2
									.setText(AppConfig.grouped2DecimalsAlt2.format(summary.equity / 100.0));
							screen.accountValue3
									.setText(AppConfig.grouped2DecimalsAlt2.format(summary.excessEquity / 100.0));
						}
					}
				});
			}
		});
	}
}
