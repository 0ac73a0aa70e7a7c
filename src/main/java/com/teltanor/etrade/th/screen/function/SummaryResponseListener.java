/*
 * Handles the reply to the pivot screen's summary request: the payload is decoded on the screen's
 * worker thread and applied to the current quote on the UI thread. It acts only once a quote is
 * loaded and only when the record's type and orderNo form the current symbol, so a summary that
 * arrives before its quote is lost. A flag of -1 puts count into lastPrice, zeroes the other quote
 * fields and blanks the panel; any other flag just stores count as prevClose.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.transport.Packet;

final class SummaryResponseListener implements KmmRequest.ResponseListener {
	
	final PivotPointScreen screen;

	SummaryResponseListener(PivotPointScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onResult(final Packet packet) {
		// execute on worker
		screen.screen.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				// decode position message
				final PositionMessage2.PositionRecord position = PositionMessage2.decode(packet.payload);
				// start ui handler
				screen.screen.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// no quote loaded yet
						if (screen.currentQuote == null) {
							return;
						}
						// this summary match current symbol ?
						Symbol symbol = new Symbol(position.type, position.orderNo);
						// check symbol mis-match
						if (!symbol.equals(screen.currentSymbol)) {
							return;
						}
						// check flag value
						if (position.flag == -1) {
							// use count as last price
							screen.currentQuote.lastPrice = position.count;
							// clear all of related field need clear common
							screen.currentQuote.prevClose = 0;
							screen.currentQuote.highPrice = 0;
							screen.currentQuote.lowPrice = 0;
							screen.currentQuote.closePrice = 0;
							screen.currentQuote.bidPrice = 0;
							screen.currentQuote.askPrice = 0;
							screen.currentQuote.bidQty = 0;   
							screen.currentQuote.askQty = 0;
							screen.currentQuote.totalVolume = 0;
							screen.currentQuote.totalAmount = 0;
							screen.currentQuote.limitUp = 0;
							screen.currentQuote.limitDown = 0;
							screen.currentQuote.dayHigh = 0;
							screen.currentQuote.dayLow = 0;
							screen.currentQuote.shares = 0;
							screen.currentQuote.turnover = 0;
							screen.currentQuote.openInterest = 0;
							screen.currentQuote.trades = 0;
							screen.currentQuote.timestamp = 0;
							// begin update quote panel
							screen.quoteValue1.setText("");
							screen.quoteValue2.setText("");
							screen.quoteValue3.setText("");
							screen.quoteValue4.setText("");
							screen.quoteValue5.setText("");
							screen.quoteValue6.setText("");
							screen.quoteValue7.setText("");
							screen.quoteValue8.setText("");
							screen.quoteValue9.setText("");
							screen.quoteValue10.setText("");
							screen.percentValue1.setText("");
							screen.percentValue2.setText("");
							screen.percentValue3.setText("");
							screen.percentValue4.setText("");
							screen.percentValue5.setText("");
							screen.resistance3.setText("");
							screen.resistance2.setText("");
							screen.pivot.setText("");
							screen.support1.setText("");
							screen.support2.setText("");
							return;
						}
						// update quote summary only
						screen.currentQuote.prevClose = position.count;
					}
				});
			}
		});
	}

}
