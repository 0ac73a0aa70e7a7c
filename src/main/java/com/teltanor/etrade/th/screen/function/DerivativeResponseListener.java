/*
 * Handles the reply to a derivative condition-order request: the payload is parsed on a worker
 * thread, then the result is reported on the UI thread. Only the first parsed order is looked at;
 * code "0000" gives a success toast and an Open1002 screen event, while any other code or an empty
 * list gives an error dialog.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.Dialogs;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderPacket;
import com.teltanor.component.ToastUtil;
import com.teltanor.core.task.WorkerPool;
import com.teltanor.transport.Packet;

final class DerivativeResponseListener implements KmmRequest.ResponseListener {
    final ConditionOrderFunction function;

    DerivativeResponseListener(ConditionOrderFunction function) {
        this.function = function;
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onResult(final Packet packet) {
        // Parsing goes to the worker pool so it does not run on the thread that called onResult.
        WorkerPool.execute(new Runnable() {
            @Override
            public final void run() {
                final OrderPacket.OrderList result = OrderPacket.parseOrders(packet.payload);
                // Android lets only the UI thread touch views, so the toast and dialogs are posted
                // back through runOnUiThread.
                DerivativeResponseListener.this.function.screen2.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ConditionOrderFunction function = DerivativeResponseListener.this.function;
                        if (!result.orders.isEmpty()) {
                            OrderPacket.Order order = result.orders.get(0);
                            if (order.code.equals("0000")) {
                                ToastUtil.makeToast(function.screen2.activity, R.string.monitor_condition_send_success).show();
                                function.dispatchEvent(function, ScreenEvent.ScreenEventType.Open1002, null);
                            } else {
                                // The message is the order's code, a newline, then its name.
                                Dialogs.showErrorDialog(function.screen2.activity, function.screen2.activity.getString(R.string.monitor_condition_send_fail_title), order.code + "\n" + order.name, null);
                            }
                        } else {
                            Dialogs.showErrorDialog(function.screen2.activity, function.screen2.activity.getString(R.string.monitor_condition_send_fail_title), "Output count=0", null);
                        }
                    }
                });
            }
        });
    }
}
