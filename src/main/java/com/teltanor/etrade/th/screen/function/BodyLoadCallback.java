/*
 * Handles the history reply for a QuoteFieldsPage. It parses the reply on WorkerPool, then on the
 * UI thread keeps it only if its kind and name still match the page's current symbol. A kept
 * reply's header becomes the page summary, and the list view receives a new list holding its
 * entries.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.records.AccountSummaryPacket;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

final class BodyLoadCallback implements KmmRequest.ResponseListener {
	final QuoteFieldsPage owner;

	BodyLoadCallback(QuoteFieldsPage parent) {
		owner = parent;
	}

	@Override
	public void onResult(final Packet packet) {
		WorkerPool.execute(new Runnable() {
			@Override
			public void run() {
				final AccountSummaryPacket.Header table = AccountSummaryPacket.parse(packet.payload);
				owner.screen2.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Replies for a symbol the page has since left are dropped, so a late
						// response cannot overwrite newer data.
						if (owner.currentItem == null || table.kind != owner.currentItem.type || !table.name.equals(owner.currentItem.text))
							return;
						owner.summary = table;
						List<AccountSummaryPacket.Entry> newItems = new ArrayList<AccountSummaryPacket.Entry>();
						newItems.addAll(table.entries);
						owner.listView.setBody(newItems);
					}
				});
			}
		});
	}

	@Override
	public void onFinish() {
	}
}
