/*
 * Shows the matches of one order as a list of text rows: DealListAdapter turns each
 * HoldingsCodec.Summary into a "date  quantity @ price" line, using the owner's screen activity as
 * the context for new rows. RowAdapter holds the backing list and answers count, item and id from
 * it, so a subclass only has to draw rows. clear() detaches the adapter and does nothing until
 * dealList has been assigned.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.records.HoldingsCodec;

import java.util.List;

/**
 * 成交程式碼段落: the deals tab of the order book, one row per match of the selected order.
 */
final class DealListPanel {
	final OrderBookScreen owner;
	View view;
	ListView dealList;

	DealListPanel(OrderBookScreen owner) {
		this.owner = owner;
	}

	final void clear() {
		if (dealList != null) {
			// A null adapter empties the list on screen but keeps the ListView itself.
			dealList.setAdapter(null);
		}
	}

	/** A row per item of a list; the history tab's adapter uses it too. */
	abstract static class RowAdapter<T> extends BaseAdapter {
		final List<T> rows;

		RowAdapter(List<T> rows) {
			this.rows = rows;
		}

		@Override
		public final int getCount() {
			return rows.size();
		}

		@Override
		public final Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// The position doubles as the id, so an id stays tied to a row only while the list is
			// unchanged.
			return position;
		}
	}

	final class DealListAdapter extends RowAdapter<HoldingsCodec.Summary> {
		DealListAdapter(List<HoldingsCodec.Summary> summaries) {
			super(summaries);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as it is; the cast holds because every row this method
			// creates is a TextView.
			TextView row = convertView != null ? (TextView) convertView : new TextView(owner.screen.activity);
			// For example, a summary with price 12500 ends its text with defaultPriceFormat
			// applied to 12.5.
			HoldingsCodec.Summary summary = rows.get(position);
			// Deal prices come in thousandths, as the order prices do.
			row.setText(summary.date.toDateTimeString() + "  " + AppConfig.groupedNoDecimal.format(summary.quantity)
					+ " @ " + AppConfig.defaultPriceFormat.format(summary.price / 1000.0));
			return row;
		}
	}
}
