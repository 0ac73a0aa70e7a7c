package com.teltanor.etrade.th.screen.function;

import android.view.View;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.QuotePacket;

/**
 * Row click: applies the cached quote for the order's symbol, or requests it when there is none.
 */
final class EditOrderClickListener
    implements android.view.View.OnClickListener
{

    EditOrderClickListener(OrderTableAdapter ordertableadapter, OrderBookScreen.OrderItem orderitem)
    {
        outer = ordertableadapter;
        item = orderitem;
    }

    @Override
    public final void onClick(View view)
    {
        // The cache is keyed by a Symbol built from statusCode and name, the same key the response
        // path stores under.
        QuotePacket.QuoteRecord quoterecord = (QuotePacket.QuoteRecord)outer.screen.quoteCache.get(new Symbol(item.order.statusCode, item.order.name));
        if (quoterecord != null)
        {
            outer.screen.showChangeDialog(item.order, quoterecord);
            return;
        }
        // Not cached yet: request the quote and apply it once it arrives
        outer.screen.symbolInfoApi.send(QuotePacket.encode(new Symbol(item.order.statusCode, item.order.name)), new EditOrderClickListener$1(this));
    }

    final OrderTableAdapter outer;
    final OrderBookScreen.OrderItem item;
}
