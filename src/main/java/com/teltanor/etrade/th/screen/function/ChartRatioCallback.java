/*
 * Decodes a market-index response on the screen's worker thread. On the UI thread it copies the
 * record's stamp into the current quote's trade count and redraws only the ratio bar.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.QuoteCodec2;
import com.teltanor.transport.Packet;

final class ChartRatioCallback implements KmmRequest.ResponseListener {

	final MarketChartHolder holder;

	ChartRatioCallback(MarketChartHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onResult(final Packet packet) {
		holder.owner.screen2.runOnWorkerThread(new Runnable() {
			public void run() {

				final QuoteCodec2.QuoteRecord record = QuoteCodec2.parseQuote(packet.payload);

				// 物件切換到 UI thread
				holder.getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// If this response arrives before the open-index quote has been stored,
						// its value is dropped.
						if (holder.currentData == null)
							return;

						// The int cast narrows the stamp, and `updateRatioBar` reads the result
						// back as an unsigned 32-bit number.
						holder.currentData.tradeCount = (int) record.stamp;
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
