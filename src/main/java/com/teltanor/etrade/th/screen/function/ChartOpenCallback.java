/*
 * Turns the open-index response into the chart holder's current quote. The packet is parsed on the
 * worker pool, and the result is handed to the UI thread. There the first quote replaces
 * `holder.currentData`, and both charts are redrawn.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.StockQuotePacket;
import com.teltanor.transport.Packet;

final class ChartOpenCallback implements KmmRequest.ResponseListener {

	final MarketChartHolder holder;

	ChartOpenCallback(MarketChartHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onResult(final Packet packet) {
		WorkerPool.execute(new Runnable() {
			public void run() {
				final StockQuotePacket.Body body = StockQuotePacket.parse(packet.payload);
				// 物件切換到 UI thread
				holder.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// An empty quote list returns here and keeps any earlier `currentData`, so
						// the charts keep their last values.
						if (body.quotes.isEmpty())
							return;
						final StockQuotePacket.Quote quote = body.quotes.get(0);
						// The other chart callbacks only fill in fields of this object, and they
						// drop their responses while it is still null.
						holder.currentData = quote;

						MarketChartHolder.updatePieChart(holder);
						MarketChartHolder.updateRatioBar(holder);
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
