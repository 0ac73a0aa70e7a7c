/*
 * Opens the change-order dialog for a clicked order row, using the quote for the order's symbol.
 * onClick looks in the screen's quoteCache first. On a miss it sends a quote request, and the
 * reply passes from EditQuoteResponseListener to QuoteParseRunnable on a WorkerPool thread and
 * then to QuoteApplyRunnable on the UI thread. Each stage keeps a reference to the stage before
 * it, so later stages reach the row and the screen through chains of outer fields. The cache is
 * shared screen state: the last stage fills it and every later click reads it.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.View;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.QuotePacket;
import com.teltanor.transport.Packet;

/**
 * Row click: applies the cached quote for the order's symbol, or requests it when there is none.
 */
final class EditOrderClickListener
    implements View.OnClickListener
{

    /**
     * Each row gets its own listener, bound to its adapter and its OrderItem.
     */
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
            // Returning here skips the network request entirely when the quote is already known.
            return;
        }
        // Not cached yet: request the quote and apply it once it arrives
        outer.screen.symbolInfoApi.send(QuotePacket.encode(new Symbol(item.order.statusCode, item.order.name)), new EditQuoteResponseListener(this));
    }

    final OrderTableAdapter outer;
    final OrderBookScreen.OrderItem item;

    /**
     * Quote-response listener; parsing is handed to WorkerPool so it stays off the callback thread.
     */
    static final class EditQuoteResponseListener
        implements KmmRequest.ResponseListener
    {

        EditQuoteResponseListener(EditOrderClickListener listener)
        {
            outer = listener;
        }

        /**
         * No work is attached to the end of the request, so only onResult can lead to the dialog.
         */
        @Override
        public final void onFinish()
        {
        }

        @Override
        public final void onResult(Packet packet)
        {
            // The packet is handed on unparsed; decoding happens in the worker task, not in this
            // callback.
            WorkerPool.execute(new QuoteParseRunnable(this, packet));
        }

        final EditOrderClickListener outer;
    }

    /**
     * Parses the quote packet on the worker thread and passes the result to the UI thread.
     */
    static final class QuoteParseRunnable
        implements Runnable
    {

        QuoteParseRunnable(EditQuoteResponseListener listener, Packet packet)
        {
            outer = listener;
            this.packet = packet;
        }

        @Override
        public final void run()
        {
            QuotePacket.QuoteResult result = QuotePacket.parse(packet.payload);
            // outer.outer.outer is the EditOrderClickListener, whose adapter leads to the screen
            // and its activity. The dialog step goes through runOnUiThread because this method
            // runs on a worker thread.
            outer.outer.outer.screen.screen2.activity.runOnUiThread(new QuoteApplyRunnable(this, result));
        }

        final EditQuoteResponseListener outer;
        final Packet packet;
    }

    /**
     * UI-thread step that caches the first quote record and applies it if it is for this row's symbol.
     */
    static final class QuoteApplyRunnable
        implements Runnable
    {

        QuoteApplyRunnable(QuoteParseRunnable task, QuotePacket.QuoteResult quoteresult)
        {
            outer = task;
            result = quoteresult;
        }

        @Override
        public final void run()
        {
            // An empty result leaves the cache alone and applies nothing.
            if (result.records.isEmpty())
            {
                return;
            }
            // Only the first record is used; any further records in the result are ignored.
            QuotePacket.QuoteRecord quoterecord = result.records.get(0);
            outer.outer.outer.outer.screen.quoteCache.put(new Symbol(quoterecord.statusCode, quoterecord.name), quoterecord);
            // The symbol is checked so a reply for another symbol is cached but never applied to this
            // row.
            if (quoterecord.statusCode == outer.outer.outer.item.order.statusCode && quoterecord.name.equals(outer.outer.outer.item.order.name))
            {
                // Passes the same first record that was just cached.
                outer.outer.outer.outer.screen.showChangeDialog(outer.outer.outer.item.order, result.records.get(0));
            }
        }

        final QuoteParseRunnable outer;
        final QuotePacket.QuoteResult result;
    }
}
