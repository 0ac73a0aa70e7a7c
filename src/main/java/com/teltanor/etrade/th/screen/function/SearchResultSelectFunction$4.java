package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderListMessage;
import com.teltanor.etrade.th.records.OrderListMessage.OrderList;
import com.teltanor.etrade.th.records.SymbolTableMessage;
import com.teltanor.transport.Packet;
import com.teltanor.core.task.WorkerPool;

import java.util.List;

/**
 * Handles the orders reply for one symbol and swaps the progress list for the records.
 */
final class SearchResultSelectFunction$4 implements KmmRequest.ResponseListener {

    SearchResultSelectFunction$4(
            final SearchResultSelectFunction owner,
            final SymbolTableMessage.Symbol symbol) {
        this.owner = owner;
        this.symbol = symbol;
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onResult(final Packet record) {
        // Decoding runs off the UI thread; only the adapter change is posted back.
        WorkerPool.execute(new Runnable() {

            @Override
            public void run() {
                final OrderList orderList = OrderListMessage.decode(record.payload);
                owner.screen.screen.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The decoded orders are passed to the adapter directly; the adapter
                        // treats a null list as still loading and shows the progress row again.
                        final List<Symbol> records = orderList.orders;
                        final SearchResultSelectFunction.DetailAdapter adapter = owner.new DetailAdapter(symbol.name, records);
                        owner.list.setAdapter(adapter);
                    }
                });
            }
        });
    }

    final SymbolTableMessage.Symbol symbol;
    final SearchResultSelectFunction owner;
}
