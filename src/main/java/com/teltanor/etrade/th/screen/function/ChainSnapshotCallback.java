/*
 * Applies each chain-snapshot reply to the cached quote of one listed option and then highlights
 * the affected grid cells. onResult decodes the packet on the screen's worker thread and looks the
 * option up in the owner's quoteMap by type and order number. A flag of -1 marks a full snapshot,
 * which overwrites the reference prices and resets the traded fields. Any other flag is an update
 * that writes only the fields whose value differs. The changed field ids are passed to the UI
 * thread, mapped to columns through columnIndexMap and prompted, except CODE, whose prompt is
 * cleared.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.common.DwStrategyColumns;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.StockInfoCodec;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener created fresh for each page's chainSnapshotRequest; it holds only the owning screen and
 * keeps no state between packets.
 */
final class ChainSnapshotCallback implements KmmRequest.ResponseListener {
    final OptionChainFunction owner;

    ChainSnapshotCallback(OptionChainFunction owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(final Packet packet) {
        owner.screen2.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Decoding and all writes to the cached StockInfo happen on the worker thread;
                // only the cell prompting further down runs on the UI thread.
                final PositionMessage2.PositionRecord snapshot = PositionMessage2.decode(packet.payload);
                Symbol sym = new Symbol(snapshot.type, snapshot.orderNo);
                // Only options already in quoteMap are touched. The map is emptied on each page
                // load and filled by QuoteListCallback, so a snapshot for a symbol not yet stored
                // there is dropped.
                final StockInfoCodec.StockInfo stock = owner.quoteMap.get(sym);
                if (stock != null) {
                    final List<Long> fields = new ArrayList<Long>();
                    // A full snapshot zeroes upperBound, so layoutItem leaves DEAL_PRICE, CHANGE
                    // and CHANGE_RANGE blank until an update brings a price. tradeCount set to
                    // Integer.MIN_VALUE keeps the TTM cell blank.
                    if (snapshot.flag == -1) {
                        stock.openPrice = snapshot.price;
                        stock.highPrice = snapshot.count;
                        stock.lowPrice = snapshot.volume;
                        stock.lastPrice = snapshot.bid;
                        stock.upperBound = 0;
                        stock.volumeTotal = 0;
                        stock.changeAmount = 0;
                        stock.tradeCount = Integer.MIN_VALUE;

                        // Every column that reads a rewritten field is listed, so the whole row is
                        // refreshed after a full snapshot.
                        fields.add(DwStrategyColumns.CODE);
                        fields.add(DwStrategyColumns.DEAL_PRICE);
                        fields.add(DwStrategyColumns.CHANGE);
                        fields.add(DwStrategyColumns.CHANGE_RANGE);
                        fields.add(DwStrategyColumns.VOL);
                        fields.add(DwStrategyColumns.TOTAL_VOL);
                        fields.add(DwStrategyColumns.OPEN_REF_PRICE);
                        fields.add(DwStrategyColumns.YST_PRICE);
                        fields.add(DwStrategyColumns.HIGH_PRICE);
                        fields.add(DwStrategyColumns.LOW_PRICE);
                        fields.add(DwStrategyColumns.UPSTOP_PRICE);
                        fields.add(DwStrategyColumns.DOWNSTOP_PRICE);
                        fields.add(DwStrategyColumns.BID_PRICE);
                        fields.add(DwStrategyColumns.ASK_PRICE);
                        fields.add(DwStrategyColumns.AMOUNT);
                        fields.add(DwStrategyColumns.TTM);
                    } else {
                        // In an update, count is the new last price. A change marks the three
                        // price-derived columns and CODE, whose colour also depends on upperBound.
                        if (stock.upperBound != snapshot.count) {
                            stock.upperBound = snapshot.count;

                            fields.add(DwStrategyColumns.DEAL_PRICE);
                            fields.add(DwStrategyColumns.CHANGE);
                            fields.add(DwStrategyColumns.CHANGE_RANGE);
                            fields.add(DwStrategyColumns.CODE);
                        }
                        // flags feeds changeAmount, which only the AMOUNT column reads.
                        if (stock.changeAmount != snapshot.flags) {
                            stock.changeAmount = snapshot.flags;

                            fields.add(DwStrategyColumns.AMOUNT);
                        }
                        // high feeds volumeTotal, shown in TOTAL_VOL.
                        if (stock.volumeTotal != snapshot.high) {
                            stock.volumeTotal = snapshot.high;

                            fields.add(DwStrategyColumns.TOTAL_VOL);
                        }
                    }

                    // When an update changes nothing, fields is empty and this runnable prompts no
                    // cell. For example, an update that repeats count, flags and high exactly
                    // causes no highlight.
                    owner.screen2.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int n = fields.size();
                            for (int i = 0; i < n; ++i) {
                                Long field = fields.get(i);
                                // A field missing from the current column order has no index and
                                // is skipped.
                                Integer column = owner.columnIndexMap.get(field);
                                if (column != null) {
                                    // the code cell clears its prompt instead of being prompted
                                    if (field.longValue() != DwStrategyColumns.CODE) {
                                        owner.optionList.promptItem(sym, column.intValue());
                                    } else {
                                        owner.optionList.clearItemPrompt(sym, column.intValue());
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Nothing is done when the request finishes; each result is handled on its own.
     */
    @Override
    public void onFinish() {
    }
}
