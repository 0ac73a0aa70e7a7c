/*
 * Receives the option quote list for the current page and drives the rest of the page's data flow.
 * Parsing and storing into the owner's quoteMap run on WorkerPool. On the UI thread it prompts
 * every cell of every displayed row and groups all stored options by their underlying code. It
 * then sends one groupedChainRequest for the distinct underlyings, with GroupedChainCallback
 * holding the groups. Finally it fills the header underlying from the selected option, or from the
 * first displayed one.
 */
package com.teltanor.etrade.th.screen.function;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.common.DwStrategyColumns;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionMessage2;
import com.teltanor.etrade.th.records.StockDetailCodec.StockDetail;
import com.teltanor.etrade.th.records.StockInfoCodec;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance is created per page's optionQuotes request and holds only the owning screen.
 */
final class QuoteListCallback implements KmmRequest.ResponseListener {
    final OptionChainFunction owner;

    QuoteListCallback(OptionChainFunction owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(final Packet packet) {
        WorkerPool.execute(new Runnable() {
            @Override
            public void run() {
                StockInfoCodec.StockInfoList stocks = StockInfoCodec.parse(packet.payload);
                StockInfoCodec.StockInfo stock;

                int n = stocks.items.size();
                for (int i = 0; i < n; ++i) {
                    stock = stocks.items.get(i);
                    // Keyed by market type and symbol. A symbol that appears twice in the reply
                    // keeps its later quote.
                    owner.quoteMap.put(new Symbol(stock.marketType, stock.symbol), stock);
                }

                owner.screen2.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // promptCell is called with false for every column of every row in
                        // displayedStocks; with no displayed rows nothing is prompted.
                        int rowCount = owner.displayedStocks.size();
                        int colCount = DwStrategyColumns.currentFieldOrder.length;

                        for (int row = 0; row < rowCount; ++row) {
                            for (int col = 0; col < colCount; ++col) {
                                owner.optionList.promptCell(row, col, false);
                            }
                        }

                        // request quotes of underlying, grouping the options by it
                        Collection<StockInfoCodec.StockInfo> quotes = owner.quoteMap.values();
                        StockInfoCodec.StockInfo stock;
                        final Map<Symbol, List<Symbol>> groups = new HashMap<Symbol, List<Symbol>>();
                        List<Symbol> group;
                        List<Symbol> env = new ArrayList<Symbol>();
                        Symbol code;

                        // Iterates all of quoteMap, not only displayedStocks, so options hidden by
                        // setItems still get their underlying's prices.
                        Iterator<StockInfoCodec.StockInfo> iter = quotes.iterator();
                        while (iter.hasNext()) {
                            stock = iter.next();
                            code = new Symbol(stock.marketType, stock.symbol);
                            // Options with the same currency and category share one group and one
                            // entry in env. For example, three calls and two puts on one
                            // underlying give a single key with five option symbols.
                            Symbol key = new Symbol(stock.currency, stock.category);
                            group = groups.get(key);
                            if (group == null) {
                                group = new ArrayList<Symbol>();
                                groups.put(key, group);
                            }
                            group.add(code);
                            // The linear contains check keeps env free of duplicates, in the order
                            // the underlyings were first seen.
                            if (!env.contains(key)) {
                                env.add(key);
                            }
                        }
                        final byte[] packet1 = PositionMessage2.encode(env);
                        // groups is handed over whole, so GroupedChainCallback keeps these groups
                        // even after a later page replaces quoteMap.
                        owner.groupedChainRequest.send(packet1, new GroupedChainCallback(owner, groups));

                        // Same choice of underlying as listListener.setItem, except the header is
                        // not cleared first, so it keeps its previous content when no quote is
                        // found.
                        StockInfoCodec.StockInfo stock1 = null;
                        Symbol sym = null;
                        if (owner.selectedStock != null) {
                            stock1 = owner.quoteMap.get(owner.selectedStock);
                            if (stock1 != null) {
                                sym = new Symbol(stock1.currency, stock1.category);
                            }
                        } else if (owner.displayedStocks != null && !owner.displayedStocks.isEmpty()) {
                            stock1 = owner.quoteMap.get(owner.displayedStocks.get(0));
                            if (stock1 != null) {
                                sym = new Symbol(stock1.currency, stock1.category);
                            }
                        }

                        if (sym != null) {
                            owner.selectedUnderlying = sym;
                            owner.underlyingInput.setText(sym.text);

                            // Replaces any existing selectedQuote, dropping prices that
                            // GroupedChainCallback had already written into the old one.
                            owner.selectedQuote = new StockDetail();
                            owner.selectedQuote.kind = stock1.currency;
                            owner.selectedQuote.codeText = stock1.category;
                            owner.selectedQuote.groupNo = stock1.bid1;
                            owner.selectedQuote.sessionNo = stock1.lowPrice;
                            owner.selectedQuote.boardNo = stock1.lastPrice;
                            owner.selectedQuote.shortCode = stock1.exchangeCode;
                            owner.selectedQuote.dealPrice = stock1.askVol1;

                            owner.updateUnderlyingPrice();
                        }
                    }
                });
            }
        });
    }

    /**
     * Nothing is done when the request finishes.
     */
    @Override
    public void onFinish() {
    }
}
