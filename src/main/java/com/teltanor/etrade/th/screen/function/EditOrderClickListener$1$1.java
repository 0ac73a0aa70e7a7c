package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.records.QuotePacket;
import com.teltanor.transport.Packet;

/**
 * Parses the quote packet on the worker thread and passes the result to the UI thread.
 */
final class EditOrderClickListener$1$1
    implements Runnable
{

    EditOrderClickListener$1$1(EditOrderClickListener$1 listener, Packet packet)
    {
        outer = listener;
        this.packet = packet;
    }

    @Override
    public final void run()
    {
        QuotePacket.QuoteResult result = QuotePacket.parse(packet.payload);
        outer.outer.outer.screen.screen2.activity.runOnUiThread(new EditOrderClickListener$1$1$1(this, result));
    }

    final EditOrderClickListener$1 outer;
    final Packet packet;
}
