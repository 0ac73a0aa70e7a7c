/*
 * Handles snapshots of the underlying instruments requested by QuoteListCallback and copies each
 * one into every option that references that underlying. The constructor receives a map from each
 * underlying symbol to its option symbols. Each packet is decoded on the worker thread; everything
 * else runs on the UI thread. When the packet is for the underlying shown in the header,
 * selectedQuote is updated and updateUnderlyingPrice redraws the label. Each option in the group
 * then gets the new underlying prices, and its DEAL_PRICE_U cell is prompted.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.etrade.th.common.DwStrategyColumns;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.StockInfoCodec.StockInfo;
import com.teltanor.transport.Packet;

import java.util.List;
import java.util.Map;

final class GroupedChainCallback implements KmmRequest.ResponseListener {
    final OptionChainFunction owner;

    /**
     * Map from underlying Symbol to the List<Symbol> of options on it, built by QuoteListCallback
     * for one page and only read here.
     */
    final Map groups;

    GroupedChainCallback(OptionChainFunction owner, Map groups) {
        this.owner = owner;
        this.groups = groups;
    }

    @Override
    public void onResult(final Packet packet) {
        owner.screen2.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                final PositionMessage2.PositionRecord snapshot = PositionMessage2.decode(packet.payload);
                owner.screen2.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (owner.selectedQuote != null && owner.selectedQuote.kind == snapshot.type
                                && owner.selectedQuote.codeText.equals(snapshot.orderNo)) {
                            // A full snapshot (flag -1) makes count the new reference and resets
                            // the last price to 0, which updateUnderlyingPrice shows as the
                            // reference with zero change. Otherwise count is the new last price.
                            if (snapshot.flag == -1) {
                                owner.selectedQuote.groupNo = snapshot.count;
                                owner.selectedQuote.dealPrice = 0;
                            } else {
                                owner.selectedQuote.dealPrice = snapshot.count;
                            }
                            owner.updateUnderlyingPrice();
                        }

                        Symbol code = new Symbol(snapshot.type,
                                snapshot.orderNo);
                        // An underlying that was not requested for this page has no group, so
                        // processing stops after the header update.
                        final List<Symbol> group = (List<Symbol>) groups.get(code);
                        if (group == null) {
                            return;
                        }

                        // Both column positions are looked up once per packet and reused for every
                        // option in the group.
                        Integer deal_price_u = owner.columnIndexMap.get(DwStrategyColumns.DEAL_PRICE_U);
                        Integer underlying_idx = owner.columnIndexMap.get(DwStrategyColumns.UNDERLYING);

                        int m = group.size();
                        for (int j = 0; j < m; ++j) {
                            Symbol sym = group.get(j);
                            StockInfo stock = owner.quoteMap.get(sym);
                            if (stock != null) {
                                // Each option keeps its own copy of the underlying prices.
                                // layoutItem reads bid1 as the reference and askVol1 as the last
                                // price. A full snapshot clears askVol1 to 0, which blanks the
                                // DEAL_PRICE_U cell.
                                if (snapshot.flag == -1) {
                                    stock.bid1 = snapshot.count;
                                    stock.ask1 = snapshot.volume;
                                    stock.bidVol1 = snapshot.bid;
                                    stock.askVol1 = 0;
                                } else {
                                    // An update that repeats the stored last price is skipped for
                                    // this option, so no highlight is shown. For example, 1025
                                    // arriving again after 1025 is skipped.
                                    if (stock.askVol1 == snapshot.count) {
                                        continue;
                                    }
                                    stock.askVol1 = snapshot.count;
                                }

                                // DEAL_PRICE_U is prompted, while any prompt on the UNDERLYING
                                // cell is cleared even though its colour also follows askVol1.
                                owner.optionList.promptItem(sym, deal_price_u);
                                owner.optionList.clearItemPrompt(sym, underlying_idx);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onFinish() {
    }
}
