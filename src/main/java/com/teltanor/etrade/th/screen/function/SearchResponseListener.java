/*
 * Handles a stock search reply by decoding the packet payload on a worker thread. It then builds a
 * new result adapter on the UI thread, with a header row followed by the decoded symbols. It
 * installs that adapter on the owning search function's list and clears the selection count and OK
 * button.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ReplyMessage;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

import java.util.List;

final class SearchResponseListener implements KmmRequest.ResponseListener {
	final StockSearchFunction function;

	SearchResponseListener(StockSearchFunction screen) {
		function = screen;
	}

	@Override
	public void onResult(final Packet packet) {
		WorkerPool.execute(new Runnable() {
			@Override
			public void run() {
				final ReplyMessage.Reply reply = ReplyMessage.decode(packet.payload);
				// Only the view updates are posted back to the UI thread, because Android list
				// views and buttons must be changed on that thread.
				function.screen.screen2.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						List<Symbol> items = reply.orders;

						StockSearchFunction.SearchResultAdapter adapter = function.new SearchResultAdapter(function.screen.screen2.activity.getString(R.string.search_result), items);
						function.resultList.setAdapter(adapter);

						function.resetSelection();
					}
				});
			}
		});
	}

	@Override
	public void onFinish() {
	}
}
