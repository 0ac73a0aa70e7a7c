/*
 * Receives the order list reply for a symbol chosen in SelectableTab. The payload is decoded on a
 * WorkerPool thread, and then a DetailAdapter titled with the symbol name is set on the tab's list
 * on the UI thread. That adapter replaces the loading placeholder row that SubItemClickListener
 * shows while the request is pending.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OrderListMessage;
import com.teltanor.etrade.th.records.SymbolTableMessage;
import com.teltanor.transport.Packet;

import java.util.List;

final class DetailLoadListener implements KmmRequest.ResponseListener {

    final SelectableTab tab;
    final SymbolTableMessage.Symbol symbol;

    DetailLoadListener(final SelectableTab containingTab, final SymbolTableMessage.Symbol symbolCount) {
        tab = containingTab;
        symbol = symbolCount;
    }

    @Override
    public final void onResult(final Packet response) {
        WorkerPool.execute(new Runnable() {

            public final void run() {
                final OrderListMessage.OrderList orderList = OrderListMessage.decode(response.payload);

                // Only the adapter swap is posted back, because list views are touched on the UI
                // thread.
                tab.screen.screen2.runOnUiThread(new Runnable() {

                    public final void run() {
                        List<Symbol> orders = orderList.orders;

                        SelectableTab.DetailAdapter adapter = tab.new DetailAdapter(symbol.name, orders);

                        tab.listView.setAdapter(adapter);
                    }
                });
            }
        });
    }

    /**
     * There is nothing to do when the request ends.
     */
    @Override
    public final void onFinish() {
    }
}
