package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.AccountInfoCodec;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;

/**
 * Response listener for the holdings request; it keeps the order it was sent for so the result is
 * tied to that order, not to a later selection.
 */
final class OrderListActionListener$2
    implements KmmRequest.ResponseListener
{

    OrderListActionListener$2(OrderListActionListener listener, AccountInfoCodec.Record record1)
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
        outer.screen.screen2.runOnWorkerThread(new OrderListActionListener$2$1(this, packet));
    }

    final OrderListActionListener outer;
    final AccountInfoCodec.Record record;
}
