/*
 * Pages the orders returned by a ReplyMessage request built from the order type and symbol, and
 * records the account from the reply as a selected Symbol. The first loadPage sends the request,
 * decodes the reply on a worker thread, stores the orders and pages them on the UI thread. Later
 * calls page the stored list at once.
 */
package com.teltanor.etrade.th.common;

import android.app.Activity;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.ReplyMessage;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class SymbolPageLoader implements PageSource {
    /**
     * Set only when a reply carries a non-empty account; otherwise it keeps its earlier value,
     * which may be null.
     */
    public Symbol selected;
    List<Symbol> items;
    Activity activity;
    private int accountType;
    private byte orderType;
    private String symbol;
    private ReplyMessage service;

    public SymbolPageLoader(Activity activity, int accountType, byte orderType, String symbol) {
        this.items = null;
        this.activity = activity;
        this.accountType = accountType;
        this.orderType = orderType;
        this.symbol = symbol;
        this.service = new ReplyMessage(activity, accountType);
    }

    @Override
    public final PageSource copy() {
        SymbolPageLoader clone = new SymbolPageLoader(this.activity, this.accountType, this.orderType, this.symbol);
        // The copy shares both the order list and the selected symbol, so a copy made after the
        // first reply pages without a request.
        clone.items = this.items;
        clone.selected = this.selected;
        return clone;
    }

    @Override
    public final void loadPage(int pageNum, int pageSize, PageSource.PageResultListener listener) {
        if(this.items != null) {
            paginate(pageNum, pageSize, listener);
        }
        else {
            this.service.send(ReplyMessage.encode(this.orderType, this.symbol, (byte)0, " ", 0), new KmmRequest.ResponseListener() {
                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(Packet packet) {
                    WorkerPool.execute(new Runnable() {
                        @Override
                        public final void run() {
                            ReplyMessage.Reply decoded = ReplyMessage.decode(packet.payload);
                            if(!decoded.account.equals("")) {
                                SymbolPageLoader.this.selected = new Symbol(decoded.type, decoded.account);
                            }

                            // Items are stored on the worker thread before paging is posted to the
                            // UI thread, so the posted paginate sees them.
                            SymbolPageLoader.this.items = decoded.orders;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    paginate(pageNum, pageSize, listener);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public final void refresh() {
        // Only resets the service; items and selected are kept, so loadPage does not fetch again.
        this.service.reset();
    }

    /**
     * With 30 orders and pageSize 10, page 2 returns orders 10 to 19 as page 2, and page 5 falls
     * back to page 1. No orders reports page 0 and total 0.
     */
    final void paginate(int pageNum, int pageSize, PageSource.PageResultListener listener) {
        int totalItems = this.items.size();
        if(totalItems == 0) {
            listener.onPageLoaded(0, 0, this.items);
            return;
        }

        int offset = (pageNum - 1) * pageSize;
        if(offset > totalItems - 1) {
            offset = 0;
        }

        List<Symbol> chunk = new ArrayList<>();
        for(int i = 0; i < pageSize; i++) {
            int real = offset + i;
            if(real >= totalItems) {
                break;
            }

            chunk.add(this.items.get(real));
        }

        listener.onPageLoaded(offset / pageSize + 1, totalItems, chunk);
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
