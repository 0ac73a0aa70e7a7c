package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.transport.Packet;

/**
 * Response listener for the extended-record request; it moves each packet off the callback thread
 * through screen2.runOnWorkerThread.
 */
final class OrderListActionListener$1
    implements KmmRequest.ResponseListener
{

    OrderListActionListener$1(OrderListActionListener listener)
    {
        outer = listener;
    }

    @Override
    public final void onFinish()
    {
    }

    @Override
    public final void onResult(Packet packet)
    {
        outer.screen.screen2.runOnWorkerThread(new OrderListActionListener$1$1(this, packet));
    }

    final OrderListActionListener outer;
}
