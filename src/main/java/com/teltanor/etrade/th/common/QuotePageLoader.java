/*
 * Pages the symbol children of the first option returned by an OptionRequest for the session's
 * account. The first loadPage fetches that list and caches it, decoding on a worker thread and
 * paging on the UI thread. Later calls page the cache synchronously. An empty option list caches
 * an empty list, so it is not fetched again.
 */
package com.teltanor.etrade.th.common;

import android.app.Activity;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class QuotePageLoader implements PageSource {
    /**
     * Null until the first reply arrives; copy hands the same list reference to the copy, so
     * copies made after a fetch skip the network.
     */
    List<Symbol> cachedItems;
    Activity activity;
    private int mode;
    private OptionRequest quoteService;

    public QuotePageLoader(Activity activity, int mode) {
        this.cachedItems = null;
        this.activity = activity;
        this.mode = mode;
        this.quoteService = new OptionRequest(activity, mode);
    }

    @Override
    public final PageSource copy() {
        QuotePageLoader clone = new QuotePageLoader(this.activity, this.mode);
        clone.cachedItems = this.cachedItems;
        return clone;
    }

    @Override
    public final void loadPage(int pageNum, int pageSize, PageSource.PageResultListener callback) {
        if(this.cachedItems != null) {
            paginate(pageNum, pageSize, callback);
        }
        else {
            // Reads the account number from SessionState when the request is sent, not when the
            // loader is built.
            this.quoteService.send(OptionRequest.build(SessionState.getInstance().accountNo, (byte)1), new KmmRequest.ResponseListener() {
                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(Packet packet) {
                    WorkerPool.execute(new Runnable() {
                        @Override
                        public final void run() {
                            OptionRequest.OptionList options = OptionRequest.parse(packet.payload);
                            if(!options.options.isEmpty()) {
                                // Only the first option's children are kept; any further options
                                // in the reply are ignored.
                                QuotePageLoader.this.cachedItems = options.options.get(0).children;
                            }
                            else {
                                QuotePageLoader.this.cachedItems = new ArrayList<>();
                            }

                            QuotePageLoader.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    QuotePageLoader.this.paginate(pageNum, pageSize, callback);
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
        // Resets the request service but keeps cachedItems, so loadPage keeps paging the cached
        // list instead of fetching again.
        this.quoteService.reset();
    }

    /**
     * Uses the same paging rule as the other loaders: pages are 1-based, and an offset past the
     * end falls back to page 1. With 12 items and pageSize 5, page 3 returns items 10 and 11, and
     * page 4 returns page 1. An empty cache reports page 0 and total 0.
     */
    final void paginate(int pageNum, int pageSize, PageSource.PageResultListener callback) {
        int totalItems = this.cachedItems.size();
        if(totalItems == 0) {
            callback.onPageLoaded(0, 0, this.cachedItems);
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

            chunk.add(this.cachedItems.get(real));
        }

        callback.onPageLoaded(offset / pageSize + 1, totalItems, chunk);
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
