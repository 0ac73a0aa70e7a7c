/*
 * Applies small-record replies to the cached quote of one listed option and highlights the column
 * that changed. Each record carries one numeric value and a field number. Field 6 is stored in
 * margin and shown as MONEY, field 7 in priorVolume and shown as EFFECTIVE_GEARING, and any other
 * number leaves the quote untouched. Parsing and the write happen on the screen's worker thread;
 * prompting happens on the UI thread.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.common.DwStrategyColumns;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.SmallRecordCodec;
import com.teltanor.etrade.th.records.StockInfoCodec;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance is created for each page's greeksRequest and holds only the owning screen.
 */
final class GreeksCallback implements KmmRequest.ResponseListener {
    final OptionChainFunction owner;

    GreeksCallback(OptionChainFunction owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(final Packet packet) {
        owner.screen2.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                final SmallRecordCodec.SmallRecord snapshot = SmallRecordCodec.parse(packet.payload);
                Symbol sym = new Symbol(snapshot.flag, snapshot.name);
                // Records for symbols not yet stored in quoteMap by QuoteListCallback are dropped.
                final StockInfoCodec.StockInfo stock = owner.quoteMap.get(sym);
                if (stock != null) {
                    final List<Long> fields = new ArrayList<Long>();
                    if (snapshot.field == 6) {
                        // The value is written and prompted only when it differs, so a repeated
                        // value does not highlight the cell again.
                        if (stock.margin != snapshot.value) {
                            stock.margin = snapshot.value;

                            fields.add(DwStrategyColumns.MONEY);
                        }
                    } else if (snapshot.field == 7) {
                        if (stock.priorVolume != snapshot.value) {
                            stock.priorVolume = snapshot.value;

                            fields.add(DwStrategyColumns.EFFECTIVE_GEARING);
                        }
                    }

                    // For an unknown field number or an unchanged value, fields is empty and this
                    // runnable prompts nothing.
                    owner.screen2.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int n = fields.size();
                            for (int i = 0; i < n; ++i) {
                                Long field = fields.get(i);
                                Integer column = owner.columnIndexMap.get(field);
                                // A field absent from the current column order has no index and is
                                // skipped.
                                if (column != null) {
                                    owner.optionList.promptItem(sym, column.intValue());
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onFinish() {
    }
}
