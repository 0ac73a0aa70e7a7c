/*
 * Fetches a symbol list for one filter from the server on the first page request, keeps the parsed
 * symbols in items, and pages through them locally from then on. loadPage either pages the cache
 * at once or sends the built query through the SymbolListParser service. The reply is then parsed
 * on a worker thread, stored, and paged on the UI thread of the given activity. items is null
 * until a reply arrives, and it is the state shared by the reply handler, paginate and any copies
 * made after loading. refresh resets the service but leaves items as they are.
 */
package com.teltanor.etrade.th.common;

import android.app.Activity;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.SymbolListParser;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the symbol list for one filter once, caches it, and pages through the cache.
 */
public final class CfPageLoader implements PageSource {
    /**
     * Null means not yet loaded; it is written from a worker thread and read by whichever thread
     * calls loadPage.
     */
    List<Symbol> items;
    Activity activity;
    private int accountType;
    private SymbolListParser.SymbolQuery filter;
    private SymbolListParser service;

    public CfPageLoader(Activity activity, int accountType, SymbolListParser.SymbolQuery filter) {
        this.items = null;
        this.activity = activity;
        this.accountType = accountType;
        this.filter = filter;
        // Each loader, each copy included, gets its own service instance built from the activity
        // and account type.
        this.service = new SymbolListParser(activity, accountType);
    }

    @Override
    public final PageSource copy() {
        CfPageLoader clone = new CfPageLoader(this.activity, this.accountType, this.filter);
        // The copy shares the cached list, so both see the same loaded data.
        clone.items = this.items;
        return clone;
    }

    @Override
    public final void loadPage(int pageNum, int pageSize, PageSource.PageResultListener listener) {
        // The cache is filled only when a reply is parsed, so overlapping first calls each send a
        // request.
        if(this.items != null) {
            paginate(pageNum, pageSize, listener);
        }
        else {
            // The pageNum, pageSize and listener captured here are the ones paged when the reply
            // arrives, even if later calls ask for other pages.
            this.service.send(SymbolListParser.build(this.filter), new KmmRequest.ResponseListener() {
                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(Packet packet) {
                    WorkerPool.execute(new Runnable() {
                        @Override
                        public final void run() {
                            // Parsing runs on a worker thread, and the listener is called back on
                            // the UI thread.
                            SymbolListParser.SymbolListResult list = SymbolListParser.parse(packet.payload);
                            CfPageLoader.this.items = list.symbols;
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
        // Resets only the request service; the cached symbols remain, so refresh does not reload
        // them.
        this.service.reset();
    }

    /**
     * Requires items to be set; the empty case hands back the cached list itself.
     */
    final void paginate(int pageNum, int pageSize, PageSource.PageResultListener listener) {
        int totalItems = this.items.size();
        if(totalItems == 0) {
            listener.onPageLoaded(0, 0, this.items);
            return;
        }

        // With pageSize 25 and 60 items, page 3 holds items 50 to 59, and page 4 falls back to
        // page 1.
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

        // Because the page is reported as offset / pageSize + 1, a fallback to offset 0 is
        // reported as page 1, so the listener sees the page actually served.
        listener.onPageLoaded(offset / pageSize + 1, totalItems, chunk);
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
