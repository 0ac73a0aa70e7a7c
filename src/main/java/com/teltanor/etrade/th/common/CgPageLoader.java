/*
 * Fetches price records for a single filter entry from the server on first use, caches the parsed
 * list in items, and answers every later page request from that cache. In loadPage, the serialized
 * entry is sent through the PriceRecordCodec service and the reply is parsed on a worker pool
 * thread. The list is then stored, and the paging and the listener call run on the activity's UI
 * thread. items is null until loaded and may be shared with copies; refresh resets only the
 * service.
 */
package com.teltanor.etrade.th.common;

import android.app.Activity;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.PriceRecordCodec;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests price records for one filter entry once, caches them, and pages through the cache.
 */
public final class CgPageLoader implements PageSource {
    /**
     * Null until a reply is parsed; a copy made before loading keeps its own null and sends its
     * own request, even if this loader loads later.
     */
    List<Symbol> items;
    Activity activity;
    private int accountType;
    private PriceRecordCodec.Entry filter;
    private PriceRecordCodec service;

    public CgPageLoader(Activity activity, int accountType, PriceRecordCodec.Entry filter) {
        this.items = null;
        this.activity = activity;
        this.accountType = accountType;
        this.filter = filter;
        // Every instance, copies included, owns a separate codec service for the same account
        // type.
        this.service = new PriceRecordCodec(activity, accountType);
    }

    @Override
    public final PageSource copy() {
        CgPageLoader clone = new CgPageLoader(this.activity, this.accountType, this.filter);
        // The copy shares the cached list, so an already loaded copy skips the request.
        clone.items = this.items;
        return clone;
    }

    @Override
    public final void loadPage(int pageNum, int pageSize, PageSource.PageResultListener listener) {
        // Concurrent first calls are not merged: each call made while items is null sends a
        // request, and whichever reply is parsed last sets the cache.
        if(this.items != null) {
            paginate(pageNum, pageSize, listener);
        }
        else {
            // The single filter is wrapped in a one-element array for the request.
            this.service.send(PriceRecordCodec.serialize(new PriceRecordCodec.Entry[]{this.filter}), new KmmRequest.ResponseListener() {
                @Override
                public final void onFinish() {
                }

                @Override
                public final void onResult(Packet packet) {
                    WorkerPool.execute(new Runnable() {
                        @Override
                        public final void run() {
                            PriceRecordCodec.EntryList entries = PriceRecordCodec.parse(packet.payload);
                            // The cache is set on the worker thread before the UI post, so later
                            // calls page from it at once.
                            CgPageLoader.this.items = entries.items;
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
        // Resets only the request service; the cached records stay in place.
        this.service.reset();
    }

    /**
     * Requires items to be set; an empty list reports page 0 and total 0.
     */
    final void paginate(int pageNum, int pageSize, PageSource.PageResultListener listener) {
        int totalItems = this.items.size();
        if(totalItems == 0) {
            listener.onPageLoaded(0, 0, this.items);
            return;
        }

        // With pageSize 20 and 45 items, page 3 gives items 40 to 44.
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

        // The page number comes from the offset, so a start past the end is reported as page 1;
        // with 45 items at size 20, page 4 gives offset 60, which falls back to 0.
        listener.onPageLoaded(offset / pageSize + 1, totalItems, chunk);
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
