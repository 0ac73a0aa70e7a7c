package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.ExtendedRecordCodec;
import com.teltanor.transport.Packet;

/**
 * Parses an extended-record packet off the UI thread and hands a matching record to the UI thread.
 */
final class OrderListActionListener$1$1
    implements Runnable
{

    OrderListActionListener$1$1(OrderListActionListener$1 listener, Packet packet)
    {
        outer = listener;
        this.packet = packet;
    }

    @Override
    public final void run()
    {
        ExtendedRecordCodec.ExtendedRecord extendedrecord = ExtendedRecordCodec.parse(packet.payload);
        // Records for orders other than the current selection, or with an empty account, are
        // dropped before touching the UI.
        if (outer.outer.screen.selectedOrder != null && outer.outer.screen.selectedOrder.accountId.equals(extendedrecord.raw) && outer.outer.screen.selectedOrder.branch.equals(extendedrecord.header) && outer.outer.screen.selectedOrder.date.equals(extendedrecord.account) && !extendedrecord.account.equals(""))
        {
            outer.outer.screen.screen2.activity.runOnUiThread(new OrderListActionListener$1$1$1(this, extendedrecord));
        }
    }

    final OrderListActionListener$1 outer;
    final Packet packet;
}
