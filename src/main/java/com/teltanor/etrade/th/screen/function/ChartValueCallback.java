/*
 * Decodes a price response on the screen's worker thread. On the UI thread it stores the record's
 * high, low and close as the current quote's three pie values, then redraws the pie chart.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PriceCodec;
import com.teltanor.transport.Packet;

final class ChartValueCallback implements KmmRequest.ResponseListener {

	final MarketChartHolder holder;

	ChartValueCallback(MarketChartHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onResult(final Packet packet) {
		holder.owner.screen2.runOnWorkerThread(new Runnable() {
			public void run() {

				final PriceCodec.PriceRecord record = PriceCodec.parsePrice(packet.payload);

				// 物件切換到 UI thread
				holder.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The values are dropped when no open-index quote has been stored yet.
						if (holder.currentData == null)
							return;
						// `high`, `low` and `close` become the OpenV, BuyV and SellV slices in
						// `updatePieChart`, in that order.
						holder.currentData.netValue = record.high;
						holder.currentData.amountTotal = record.low;
						holder.currentData.totalValue = record.close;

						MarketChartHolder.updatePieChart(holder);
					}
				});
			}
		});
	}

	@Override
	public void onFinish() {
		;
	}
}
