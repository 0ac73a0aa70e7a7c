/*
 * Confirm handler for sending orders. It disables the pressed view, passes the string and the list
 * of order records to the screen's sendOrders, and closes the confirm dialog from the completion
 * runnable that sendOrders receives.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;

import com.teltanor.etrade.th.records.AccountInfoCodec;

import java.util.List;

final class SingleOrderConfirmCallback
    implements OrderBookScreen.OrderConfirmCallback
{

    SingleOrderConfirmCallback(OrderBookScreen orderbookscreen)
    {
        screen = orderbookscreen;
    }

    @Override
    public final void onConfirm(View view, List<AccountInfoCodec.Record> list, String s)
    {
        // Disables the pressed view first so a second tap cannot send the same orders twice.
        view.setEnabled(false);
        // The string s and the record list are passed on unchanged.
        screen.sendOrders(s, list, new Runnable() {

            @Override
            public final void run()
            {
                // The dialog is closed only from the completion callback passed to sendOrders.
                screen.dismissConfirmDialog();
            }
        });
    }

    final OrderBookScreen screen;
}
