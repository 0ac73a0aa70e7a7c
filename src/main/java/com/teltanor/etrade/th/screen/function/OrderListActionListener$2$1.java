package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.HoldingsCodec;
import com.teltanor.transport.Packet;

/**
 * Parses the holdings packet off the UI thread, then switches to the UI thread to apply it.
 */
final class OrderListActionListener$2$1
    implements Runnable
{

    OrderListActionListener$2$1(OrderListActionListener$2 listener, Packet packet)
    {
        outer = listener;
        this.packet = packet;
    }

    @Override
    public final void run()
    {
        HoldingsCodec.Result result = HoldingsCodec.readHoldings(packet.payload);
        outer.outer.screen.screen2.activity.runOnUiThread(new OrderListActionListener$2$1$1(this, result));
    }

    final OrderListActionListener$2 outer;
    final Packet packet;
}
