package com.teltanor.etrade.th.screen.function;

import android.view.View;

/**
 * Row action click; it hands the whole item to the screen's handleOrderAction.
 */
final class OrderTableAdapter$3
    implements android.view.View.OnClickListener
{

    OrderTableAdapter$3(OrderTableAdapter ordertableadapter, OrderBookScreen.OrderItem orderitem)
    {
        outer = ordertableadapter;
        item = orderitem;
    }

    @Override
    public final void onClick(View view)
    {
        outer.screen.handleOrderAction(item);
    }

    final OrderTableAdapter outer;
    final OrderBookScreen.OrderItem item;
}
