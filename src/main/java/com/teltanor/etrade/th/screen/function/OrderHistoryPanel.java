/*
 * Holds the list view for one order's event history and the adapter that draws each
 * HoldingsCodec.Detail as a single text row. clear() empties the list by removing its adapter, and
 * a new adapter is set whenever a holdings result arrives.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.OrderStatusText;
import com.teltanor.etrade.th.records.HoldingsCodec;

import java.util.List;

/**
 * 歷史程式碼段落: the history tab of the order book, one row per event of the selected order.
 */
final class OrderHistoryPanel {
	final OrderBookScreen owner;
	View view;
	ListView historyList;

	OrderHistoryPanel(OrderBookScreen owner) {
		this.owner = owner;
	}

	final void clear() {
		// historyList can still be null here, so clear() is safe to call before the view is built.
		if (historyList != null) {
			historyList.setAdapter(null);
		}
	}

	final class OrderHistoryAdapter extends DealListPanel.RowAdapter<HoldingsCodec.Detail> {
		// The same list the pending change holds, so rows added there show after notifyDataSetChanged.
		OrderHistoryAdapter(List<HoldingsCodec.Detail> details) {
			super(details);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is cast to TextView, so every row this list reuses must have
			// been made by this method.
			TextView row = convertView != null ? (TextView) convertView : new TextView(owner.screen.activity);
			HoldingsCodec.Detail detail = rows.get(position);
			// Joins ref, info, the status name for cls, the amount grouped with no decimals and
			// memo, separated by spaces.
			row.setText(detail.ref.toSlashString() + " " + detail.info.toString() + "  "
					+ OrderStatusText.orderStatusName(detail.cls) + "  "
					+ AppConfig.groupedNoDecimal.format(detail.amount) + "  " + detail.memo);
			return row;
		}
	}
}
