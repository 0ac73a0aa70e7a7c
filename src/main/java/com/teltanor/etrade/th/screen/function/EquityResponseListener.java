/*
 * Reports the outcome of an equity condition-order request: the reply payload is parsed off the
 * calling thread through the worker pool, and the verdict is shown on the UI thread. The first
 * parsed order decides it: "0000" means a success toast plus an Open1002 screen event, and
 * anything else means an error dialog with its code and name.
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

final class EquityResponseListener implements KmmRequest.ResponseListener {
    final ConditionOrderFunction function;

    EquityResponseListener(ConditionOrderFunction function) {
        this.function = function;
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onResult(final Packet packet) {
        WorkerPool.execute(new Runnable() {
            @Override
            public final void run() {
                final OrderPacket.OrderList result = OrderPacket.parseOrders(packet.payload);
                // Views may only be touched on Android's UI thread, hence the switch before
                // showing any toast or dialog.
                EquityResponseListener.this.function.screen2.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ConditionOrderFunction function = EquityResponseListener.this.function;
                        if (!result.orders.isEmpty()) {
                            OrderPacket.Order order = result.orders.get(0);
                            if (order.code.equals("0000")) {
                                ToastUtil.makeToast(function.screen2.activity, R.string.monitor_condition_send_success).show();
                                function.dispatchEvent(function, ScreenEvent.ScreenEventType.Open1002, null);
                            } else {
                                Dialogs.showErrorDialog(function.screen2.activity, function.screen2.activity.getString(R.string.monitor_condition_send_fail_title), order.code + "\n" + order.name, null);
                            }
                        } else {
                            // An empty order list still gets the failure dialog, with a fixed
                            // count message in place of a code.
                            Dialogs.showErrorDialog(function.screen2.activity, function.screen2.activity.getString(R.string.monitor_condition_send_fail_title), "Output count=0", null);
                        }
                    }
                });
            }
        });
    }
}
