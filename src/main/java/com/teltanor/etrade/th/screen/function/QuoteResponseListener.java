/*
 * Handles the reply to the pivot screen's quote request: the payload is decoded on a WorkerPool
 * thread and the result is applied on the activity's UI thread. Only the first quote is used, and
 * only when it matches the screen's currentSymbol by type and text. It then becomes currentQuote,
 * fills the ten quote views and five percent views, and triggers refreshIndicators so the pivot
 * levels follow the new high, low and close.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.QuoteListMessage2;
import com.teltanor.transport.Packet;

final class QuoteResponseListener implements KmmRequest.ResponseListener {

	
	/**
	 * Screen whose fields this listener reads and writes; every view update is posted to its
	 * activity's UI thread.
	 */
	final PivotPointScreen screen;
	
	QuoteResponseListener(PivotPointScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onResult(final Packet packet) {
		
		// execute on thread pool
		WorkerPool.execute(new Runnable() {
			@Override
			public void run() {
				// decode into quote list message
				final QuoteListMessage2.QuoteList quote = QuoteListMessage2.decode(packet.payload);
				// update ui for all object
				screen.screen.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// no quote returned
						if (quote.quotes.isEmpty()) {
							return;
						}
						// fetch current quote
						QuoteListMessage2.Quote q = quote.quotes.get(0);
						// check current symbol
						if (screen.currentSymbol == null) {
							return;
						}
						// ignore quote of another symbol
						if (q.type != screen.currentSymbol.type 
								|| !q.symbol.equals(screen.currentSymbol.text)) { 
							return;
						}

						// now begin render quote data
						screen.currentQuote = q;
						// begin update quote panel
						screen.quoteValue1.setText(PriceFormatter.formatPrice(q.bidPrice, q.tickSize));
						screen.quoteValue2.setText(PriceFormatter.formatPrice(q.askPrice, q.tickSize));
						screen.quoteValue3.setText(PriceFormatter.formatPrice(q.bidQty, q.tickSize));
						screen.quoteValue4.setText(PriceFormatter.formatPrice(q.askQty, q.tickSize));
						screen.quoteValue5.setText(PriceFormatter.formatPrice(q.totalVolume, q.tickSize));
						screen.quoteValue6.setText(PriceFormatter.formatPrice(q.totalAmount, q.tickSize));
						screen.quoteValue7.setText(PriceFormatter.formatPrice(q.limitUp, q.tickSize));
						screen.quoteValue8.setText(PriceFormatter.formatPrice(q.limitDown, q.tickSize));
						screen.quoteValue9.setText(PriceFormatter.formatPrice(q.dayHigh, q.tickSize));
						screen.quoteValue10.setText(PriceFormatter.formatPrice(q.dayLow, q.tickSize));

						// colour each price against the last price
						PriceFormatter.colorizeReference(screen.quoteValue1, q.bidPrice, q.lastPrice, false);
						PriceFormatter.colorizeReference(screen.quoteValue2, q.askPrice, q.lastPrice, false);
						PriceFormatter.colorizeReference(screen.quoteValue3, q.bidQty, q.lastPrice, false);
						PriceFormatter.colorizeReference(screen.quoteValue4, q.askQty, q.lastPrice, false);
						PriceFormatter.colorizeReference(screen.quoteValue5, q.totalVolume, q.lastPrice, false);
						PriceFormatter.colorizeReference(screen.quoteValue6, q.totalAmount, q.lastPrice, false);
						PriceFormatter.colorizeReference(screen.quoteValue7, q.limitUp, q.lastPrice, false);
						PriceFormatter.colorizeReference(screen.quoteValue8, q.limitDown, q.lastPrice, false);
						PriceFormatter.colorizeReference(screen.quoteValue9, q.dayHigh, q.lastPrice, false);
						PriceFormatter.colorizeReference(screen.quoteValue10, q.dayLow, q.lastPrice, false);
						
						// percent labels
						screen.percentValue1.setText(AppConfig.format2Decimals.format((double) q.shares / 100.0) + "%");
						screen.percentValue2.setText(AppConfig.format2Decimals.format((double) q.turnover / 100.0) + "%");
						screen.percentValue3.setText(AppConfig.format2Decimals.format((double) q.openInterest / 100.0) + "%");
						screen.percentValue4.setText(AppConfig.format2Decimals.format((double) q.trades / 100.0) + "%");
						screen.percentValue5.setText(AppConfig.format2Decimals.format((double) q.timestamp / 100.0) + "%");

						// colour by sign
						screen.percentValue1.setTextColor((q.shares > 0 ? AppConfig.priceUpColor : (q.shares < 0 ? AppConfig.priceDownColor : AppConfig.priceFlatColor)));
						screen.percentValue2.setTextColor((q.turnover > 0 ? AppConfig.priceUpColor : (q.turnover < 0 ? AppConfig.priceDownColor : AppConfig.priceFlatColor)));
						screen.percentValue3.setTextColor((q.openInterest > 0 ? AppConfig.priceUpColor : (q.openInterest < 0 ? AppConfig.priceDownColor : AppConfig.priceFlatColor)));
						screen.percentValue4.setTextColor((q.trades > 0 ? AppConfig.priceUpColor : (q.trades < 0 ? AppConfig.priceDownColor : AppConfig.priceFlatColor)));
						screen.percentValue5.setTextColor((q.timestamp > 0 ? AppConfig.priceUpColor : (q.timestamp < 0 ? AppConfig.priceDownColor : AppConfig.priceFlatColor)));

						// reupdate indicator
						screen.refreshIndicators();
					}
				});
			}
		});
		
		
	}
	
}
