package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.AccountInfoCodec;
import com.teltanor.etrade.th.records.RecordApi;
import com.teltanor.transport.Packet;

/**
 * Response listener for the holdings request; it keeps the order it was sent for so the result is
 * tied to that order, not to a later selection.
 */
final class OrderBookScreen$27$2
    implements RecordApi.ResponseListener
{

    OrderBookScreen$27$2(OrderBookScreen$27 listener, AccountInfoCodec.Record record1)
    {
        outer = listener;
        record = record1;
    }

    @Override
    public final void onFinish()
    {
    }

    @Override
    public final void onResult(Packet packet)
    {
        outer.screen.screen2.post(new OrderBookScreen$27$2$1(this, packet));
    }

    final OrderBookScreen$27 outer;
    final AccountInfoCodec.Record record;
}
