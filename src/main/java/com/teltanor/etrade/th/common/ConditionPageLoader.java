/*
 * Runs one conditional query against the server the first time a page is needed, caches the
 * returned symbols, and pages through that cache afterwards. The request is built from the
 * activity and the query item and sent by a RankingFilterPacket service. Its reply is decoded on a
 * worker thread, stored in items, and paged on the UI thread of the activity. items starts null,
 * is set only by the reply handler, and is shared by reference with copies; refresh resets the
 * service but keeps the cache.
 */
package com.teltanor.etrade.th.common;

import android.app.Activity;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PositionPacket;
import com.teltanor.etrade.th.records.RankingFilterPacket;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the code list for one query once, then pages through the cached items.
 */
public final class ConditionPageLoader implements PageSource {
    List<Symbol> items;
    Activity activity;
    private int accountType;
    /**
     * Public and handed by reference to copies; changing it after a load has no effect on the
     * cached items, because a request is sent only while items is null.
     */
    public PositionPacket.PositionItem query;
    private RankingFilterPacket service;

    public ConditionPageLoader(Activity activity, int accountType, PositionPacket.PositionItem query) {
        this.items = null;
        this.activity = activity;
        this.accountType = accountType;
        this.query = query;
        this.service = new RankingFilterPacket(activity, accountType);
    }

    @Override
    public final PageSource copy() {
        ConditionPageLoader clone = new ConditionPageLoader(this.activity, this.accountType, this.query);
        // The copy shares the cached list, so it skips the network request if data is already
        // loaded.
        clone.items = this.items;
        return clone;
    }

    @Override
    public final void loadPage(int pageNum, int pageSize, PageSource.PageResultListener listener) {
        // The cache is filled only in the reply handler, so calls made before a reply arrives each
        // send a request.
        if(this.items != null) {
            paginate(pageNum, pageSize, listener);
        }
        else {
            // The request is built from the activity as well as the query, and the callback keeps
            // the page arguments of this call.
            this.service.send(RankingFilterPacket.createRequest(this.activity, this.query), new KmmRequest.ResponseListener() {
                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(Packet packet) {
                    // Decoding runs off the UI thread, and paging and the listener call run on it.
                    WorkerPool.execute(new Runnable() {
                        @Override
                        public final void run() {
                            RankingFilterPacket.FilterResult list = RankingFilterPacket.parse(packet.payload);
                            // The list is stored before the post to the UI thread, so a loadPage
                            // that runs after this line pages the cache instead of sending again.
                            ConditionPageLoader.this.items = list.entries;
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
        // Resets the request service only; the cached items are kept.
        this.service.reset();
    }

    /**
     * Must run after items is set; an empty list reports page 0 and total 0.
     */
    final void paginate(int pageNum, int pageSize, PageSource.PageResultListener listener) {
        int totalItems = this.items.size();
        if(totalItems == 0) {
            listener.onPageLoaded(0, 0, this.items);
            return;
        }

        // A start past the last item, e.g. page 5 of 12 items at size 5, goes back to the first
        // page.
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

        // The reported page is worked out again from the offset, so the fallback case in the
        // example above, with 12 items, reports page 1.
        listener.onPageLoaded(offset / pageSize + 1, totalItems, chunk);
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
