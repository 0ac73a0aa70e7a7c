/*
 * Handles the server's reply to a change request: a WorkerPool thread decodes the packet with
 * ExtendedReportCodec. The UI thread then either shows a success toast and closes the confirm
 * dialog, or shows an error dialog. The optional Runnable runs at onFinish, and it runs again
 * after an error.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.records.ExtendedReportCodec;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;

/** Handles the reply to a foreign (derivatives) order change request */
final class ForeignChangeCallback implements KmmRequest.ResponseListener {
	private final OrderBookScreen screen;
	private final Runnable callback;

	ForeignChangeCallback(OrderBookScreen screen, Runnable callback) {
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
		WorkerPool.execute(new Runnable() {
			public final void run() {
				final ExtendedReportCodec.ReportData report = ExtendedReportCodec.decode(packet.payload);
				screen.screen2.activity.runOnUiThread(new Runnable() {
					public final void run() {
						// A title of "0000" is the only value treated as success; any other title
						// is shown, joined to its subtitle, as the error text.
						if (report.title.equals("0000")) {
							ToastUtil.makeToast(screen.screen2.activity,
									R.string.buysell_order_send_success)
									.show();
							screen.dismissConfirmDialog();
						} else {
							Dialogs.showErrorDialog(screen.screen2.activity,
									null,
									report.title + "：" + report.subtitle,
									null);
							if (callback != null)
								callback.run();
						}
					}
				});
			}
		});
	}
}
