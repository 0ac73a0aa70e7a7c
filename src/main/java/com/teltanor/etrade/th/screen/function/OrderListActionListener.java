package com.teltanor.etrade.th.screen.function;

import com.teltanor.component.DataListener;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.AccountInfoCodec;
import com.teltanor.etrade.th.records.ExtendedRecordCodec;
import com.teltanor.etrade.th.records.HoldingsCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Row-selection listener: it stores the chosen symbol as the quote backup and starts two requests,
 * extended records and holdings, for the selected order.
 */
final class OrderListActionListener
    implements DataListener
{

    OrderListActionListener(OrderBookScreen orderbookscreen)
    {
        screen = orderbookscreen;
    }

    @Override
    public final void clear()
    {
    }

    @Override
    public final void hideLoading()
    {
    }

    @Override
    public final void setItem(int i, Object obj)
    {
        OrderBookScreen.OrderItem item = (OrderBookScreen.OrderItem)obj;
        // Old detail views are cleared before the new requests so data from the previous order is
        // not left showing.
        screen.clearDetailViews();
        Symbol symbol = new Symbol(item.order.statusCode, item.order.name);
        char c;
        // typeCode 2 becomes sign '2', typeCode 3 becomes '1' and any other value a blank.
        if (item.order.typeCode == 2)
        {
            c = '2';
        } else
        if (item.order.typeCode == 3)
        {
            c = '1';
        } else
        {
            c = ' ';
        }
        symbol.negativeSign = c;
        SessionState.getInstance().quoteBackup = symbol;
        AccountInfoCodec.Record order = item.order;
        ExtendedRecordCodec codec = screen.cancelApi;
        FixedRecord account = order.accountId;
        List<FixedRecord> list = new ArrayList<>();
        list.add(account);
        // The extended-record request is sent with a one-element list holding the order's
        // accountId.
        codec.send(ExtendedRecordCodec.serialize(list), new OrderListActionListener$1(this));
        // Both responses can come back in either order; extended records are used only once
        // selectedOrder matches, which the holdings result sets.
        screen.changeApi.send(HoldingsCodec.writeHolding(order.accountId, order.code, order.date, order.branch), new OrderListActionListener$2(this, order));
    }

    @Override
    public final void setItems(List list)
    {
    }

    @Override
    public final void showLoading()
    {
    }

    final OrderBookScreen screen;
}
