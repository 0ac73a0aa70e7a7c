package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.HoldingsCodec;
import com.teltanor.transport.Packet;

/**
 * Parses the holdings packet off the UI thread, then switches to the UI thread to apply it.
 */
final class OrderBookScreen$27$2$1
    implements Runnable
{

    OrderBookScreen$27$2$1(OrderBookScreen$27$2 listener, Packet packet)
    {
        outer = listener;
        this.packet = packet;
    }

    @Override
    public final void run()
    {
        HoldingsCodec.Result result = HoldingsCodec.readHoldings(packet.payload);
        outer.outer.screen.screen2.activity.runOnUiThread(new OrderBookScreen$27$2$1$1(this, result));
    }

    final OrderBookScreen$27$2 outer;
    final Packet packet;
}
