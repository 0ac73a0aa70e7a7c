/*
 * Takes a detail response for the condition order screen, parses its payload on a WorkerPool
 * thread and applies the result on the UI thread of the owner's activity. Only the first parsed
 * item is used. It is used only when it matches the owner's current monitorSymbol by kind and code
 * text. In that case it becomes monitorInfo and the submit button is refreshed.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.StockDetailCodec;
import com.teltanor.transport.Packet;

final class DetailMonitorListener implements KmmRequest.ResponseListener {
    final ConditionOrderFunction owner;

    DetailMonitorListener(ConditionOrderFunction conditionOrderFunction) {
        this.owner = conditionOrderFunction;
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onResult(Packet pac) {
        final Packet packet = pac;
        WorkerPool.execute(new Runnable() {
            @Override
            public final void run() {
                // Parsing runs off the UI thread, and the owner's fields are only touched inside
                // the runOnUiThread block below.
                final StockDetailCodec.StockDetailList result = StockDetailCodec.parse(packet.payload);
                DetailMonitorListener.this.owner.screen2.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (!result.items.isEmpty()) {
                            StockDetailCodec.StockDetail detail = result.items.get(0);
                            // A response for any other symbol, or one that arrives while
                            // monitorSymbol is null, leaves monitorInfo unchanged.
                            if (DetailMonitorListener.this.owner.monitorSymbol != null && detail.kind == DetailMonitorListener.this.owner.monitorSymbol.type && detail.codeText.equals(DetailMonitorListener.this.owner.monitorSymbol.text)) {
                                DetailMonitorListener.this.owner.monitorInfo = detail;
                                DetailMonitorListener.this.owner.updateSubmitButton();
                            }
                        }
                    }
                });
            }
        });
    }
}
