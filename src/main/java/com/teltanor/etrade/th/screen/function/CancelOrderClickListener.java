/*
 * One listener is made per row, so the order to cancel is fixed when the listener is built and
 * needs no lookup when tapped.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;

/**
 * Row action click; it hands the whole item to the screen's showCancelDialog.
 */
final class CancelOrderClickListener
    implements View.OnClickListener
{

    CancelOrderClickListener(OrderTableAdapter ordertableadapter, OrderBookScreen.OrderItem orderitem)
    {
        outer = ordertableadapter;
        item = orderitem;
    }

    @Override
    public final void onClick(View view)
    {
        // The screen is reached through the adapter's screen field.
        outer.screen.showCancelDialog(item);
    }

    final OrderTableAdapter outer;
    final OrderBookScreen.OrderItem item;
}
