package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.QuotePacket;

/**
 * UI-thread step that caches the first quote record and applies it if it is for this row's symbol.
 */
final class EditOrderClickListener$1$1$1
    implements Runnable
{

    EditOrderClickListener$1$1$1(EditOrderClickListener$1$1 task, QuotePacket.QuoteResult quoteresult)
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
        QuotePacket.QuoteRecord quoterecord = result.records.get(0);
        outer.outer.outer.outer.screen.quoteCache.put(new Symbol(quoterecord.statusCode, quoterecord.name), quoterecord);
        // The symbol is checked so a reply for another symbol is cached but never applied to this
        // row.
        if (quoterecord.statusCode == outer.outer.outer.item.order.statusCode && quoterecord.name.equals(outer.outer.outer.item.order.name))
        {
            outer.outer.outer.outer.screen.showChangeDialog(outer.outer.outer.item.order, result.records.get(0));
        }
    }

    final EditOrderClickListener$1$1 outer;
    final QuotePacket.QuoteResult result;
}
