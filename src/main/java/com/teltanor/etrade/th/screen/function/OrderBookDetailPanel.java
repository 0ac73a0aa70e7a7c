/*
 * Fills the detail tab of an order book from one order row and its detail reply. update first
 * empties every field. It then writes identifying values on the left, plus fixed labels with fee,
 * tax and total values on the right, all taken from the reply's first order. Both clear and update
 * do nothing until view is set. A tap handler shows the full message line in a dialog.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.common.OrderStatusText;
import com.teltanor.etrade.th.records.AccountInfoCodec;
import com.teltanor.etrade.th.records.HoldingsCodec;

/**
 * 明細程式碼段落: the detail tab of the order book (function_1050_detail). The left column shows
 * what identifies the order, the right column the values of the order-detail reply.
 */
final class OrderBookDetailPanel {
	final OrderBookScreen owner;
	/**
	 * The sixteen text views are only touched after this is non-null.
	 */
	View view;

	TextView leftValue1;
	TextView leftValue2;
	TextView leftValue3;
	TextView leftValue4;
	TextView leftValue5;
	TextView leftValue6;
	TextView rightLabel1;
	TextView rightLabel2;
	TextView rightLabel3;
	TextView rightLabel4;
	TextView rightLabel5;
	TextView rightValue1;
	TextView rightValue2;
	TextView rightValue3;
	TextView rightValue4;
	TextView rightValue5;

	/**
	 * The message line is cut to one row; a tap shows all of it.
	 */
	final View.OnClickListener valueClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			String text = leftValue6.getText().toString();
			// An empty message opens no dialog.
			if (!text.equals("")) {
				Dialogs.showConfirmDialog(owner.screen.activity, null, text, null);
			}
		}
	};

	OrderBookDetailPanel(OrderBookScreen owner) {
		this.owner = owner;
	}

	final void clear() {
		if (view == null) {
			return;
		}
		TextView[] values = {leftValue1, leftValue2, leftValue3, leftValue4, leftValue5, leftValue6,
				rightLabel1, rightLabel2, rightLabel3, rightLabel4, rightLabel5,
				rightValue1, rightValue2, rightValue3, rightValue4, rightValue5};
		for (TextView value : values) {
			value.setText("");
		}
	}

	final void update(AccountInfoCodec.Record order, HoldingsCodec.Result result) {
		clear();
		// An empty reply leaves all fields blank, since clear has already run.
		if (view == null || result.orders.isEmpty()) {
			return;
		}
		HoldingsCodec.OrderRecord detail = result.orders.get(0);
		// The name gets a suffix from typeCode: for name "ABC", 3 gives "ABC-U", 2 gives "ABC-R",
		// and any other value gives "ABC".
		leftValue1.setText(order.typeCode == 3 ? order.name + "-U" : order.typeCode == 2 ? order.name + "-R" : order.name);
		leftValue2.setText(order.market == 'B' ? R.string.buy : R.string.sell);
		leftValue3.setText(order.accountId.toString());
		// A date of "" or "0" falls back to the order code.
		leftValue4.setText(!order.date.equals("") && !order.date.equals("0") ? order.date : order.code);
		leftValue5.setText(OrderStatusText.orderStatusDetail(detail.channel, detail.mark));
		leftValue6.setText(detail.description);
		rightLabel1.setText(R.string.orderbook_detail_time);
		rightLabel2.setText(R.string.orderbook_field4);
		rightLabel3.setText(R.string.orderbook_field5);
		rightLabel4.setText(R.string.orderbook_status_matched);
		rightLabel5.setText(R.string.orderbook_status_cancelled);
		rightValue1.setText(detail.expiry.toDateTimeString());
		rightValue2.setText(OrderBookScreen.priceTypeLabel(order));
		rightValue3.setText(AppConfig.groupedNoDecimal.format(detail.fee));
		rightValue4.setText(AppConfig.groupedNoDecimal.format(detail.tax));
		rightValue5.setText(AppConfig.groupedNoDecimal.format(detail.total));
	}
}
