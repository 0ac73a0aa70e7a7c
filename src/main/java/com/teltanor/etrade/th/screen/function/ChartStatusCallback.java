/*
 * Decodes a session-status response. When its flag is -1 and a current quote exists, it zeroes the
 * volume and value fields and redraws both charts. The decode is handed to the screen's
 * `runOnUiThread`, and the field changes are posted again through the activity's `runOnUiThread`.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.transport.Packet;

final class ChartStatusCallback implements KmmRequest.ResponseListener {

	final MarketChartHolder holder;

	ChartStatusCallback(MarketChartHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onResult(final Packet packet) {
		holder.owner.screen2.runOnUiThread(new Runnable() {
			public void run() {

				final PositionMessage2.PositionRecord record = PositionMessage2.decode(packet.payload);

				// 物件切換到 UI thread
				holder.owner.screen2.activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Any other flag, or a null current quote, leaves the data and charts
						// unchanged.
						if (record.flag == -1 && holder.currentData != null) {
							// These five fields feed the ratio bar (`tradeCount`, `turnover`) and
							// the pie chart (the three values), which is why both are redrawn
							// below.
							holder.currentData.tradeCount = 0;
							holder.currentData.turnover = 0;
							holder.currentData.netValue = 0L;
							holder.currentData.amountTotal = 0L;
							holder.currentData.totalValue = 0L;
							
							MarketChartHolder.updatePieChart(holder);
							MarketChartHolder.updateRatioBar(holder);
						}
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
