package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.RecordApi;
import com.teltanor.transport.Packet;

/**
 * Response listener for the extended-record request; it moves each packet off the callback thread
 * through screen2.post.
 */
final class OrderBookScreen$27$1
    implements RecordApi.ResponseListener
{

    OrderBookScreen$27$1(OrderBookScreen$27 listener)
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
        outer.screen.screen2.post(new OrderBookScreen$27$1$1(this, packet));
    }

    final OrderBookScreen$27 outer;
}
