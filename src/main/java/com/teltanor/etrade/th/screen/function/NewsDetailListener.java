/*
 * Handles the response to a news detail request. It parses the packet payload into a Session on a
 * WorkerPool thread, then switches to the UI thread to fill the NewsDetailView widgets. Finally it
 * records the item and the session as the view's current item and detail, which the view's file
 * button reads.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.QuoteListMessage.QuoteItem;
import com.teltanor.etrade.th.records.SessionInfoPacket;
import com.teltanor.etrade.th.records.SessionInfoPacket.Session;
import com.teltanor.transport.Packet;

	final class NewsDetailListener implements KmmRequest.ResponseListener {
		final NewsDetailView	view;
		final QuoteItem			item;
		
		
		
		NewsDetailListener(NewsDetailView view, QuoteItem item) {
			this.view = view;
			this.item = item;
		}

		@Override public final void onResult(final Packet packet) {
			WorkerPool.execute(new Runnable() { @Override public final void run() {
				// Parsing runs off the UI thread; the widgets are touched only inside
				// runOnUiThread.
				final Session session = SessionInfoPacket.parse(packet.payload);
				view.screen2.activity.runOnUiThread(new Runnable() { @Override public final void run() {
					// show detail
					String symbols = null;
					// Joins the account symbol texts with "/", so A, B and C give "A/B/C"; with no
					// accounts symbols stays null and the view shows "".
					for (final Symbol symbol: session.accounts) {
						if (symbols == null) {
							symbols  = symbol.text;
							continue;
						}
						symbols += "/" + symbol.text;
					}
					view.symbolView.setText(symbols == null ? "" : symbols);
					
					// The attachment button appears only when the session carries at least one
					// notice.
					view.fileButton.setVisibility(session.notices.isEmpty() ? View.INVISIBLE : View.VISIBLE);
					view.titleView.setText(item.description);
					view.timeView.setText(item.date.date.toDisplayString() + ", " + item.date.time.toString() + " " + session.branch);
					view.contentView.setText(session.userName);
					
					// Until this runs, currentDetail stays null and the file button's click
					// handler returns without doing anything.
					view.currentItem = item;
					view.currentDetail = session;
				}});
			}});
		}
		@Override public final void onFinish() {
			
		}
	}
