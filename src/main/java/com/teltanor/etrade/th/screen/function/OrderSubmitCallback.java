/*
 * Reports the outcome of an order submission. The reply is decoded as a ShortReportCodec header on
 * the screen's worker thread and shown on the UI thread. Code "0000" gives a success toast and
 * closes the confirm dialog; any other code shows an error dialog with the code and message.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ShortReportCodec;
import com.teltanor.transport.Packet;

/** Handles the reply to an order request */
final class OrderSubmitCallback implements KmmRequest.ResponseListener {
	private final OrderBookScreen screen;
	private final Runnable callback;

	OrderSubmitCallback(OrderBookScreen screen, Runnable callback) {
		this.screen = screen;
		this.callback = callback;
	}

	@Override
	public final void onFinish() {
		if (callback != null)
			callback.run();
	}

	@Override
	public final void onResult(final Packet packet) {
		screen.screen2.runOnWorkerThread(new Runnable() {
			public final void run() {
				final ShortReportCodec.ReplyHeader header = ShortReportCodec
						.decode(packet.payload);
				screen.screen2.activity.runOnUiThread(new Runnable() {
					public final void run() {
						if (header.code.equals("0000")) {
							ToastUtil.makeToast(screen.screen2.activity,
									R.string.buysell_order_send_success)
									.show();
							screen.dismissConfirmDialog();
						} else {
							Dialogs.showErrorDialog(screen.screen2.activity,
									null,
									header.code + "："
											+ header.message,
									null);
							// Here only the failure path runs the callback; onFinish also runs it
							// whenever onFinish is called.
							if (callback != null)
								callback.run();
						}
					}
				});
			}
		});
	}
}
