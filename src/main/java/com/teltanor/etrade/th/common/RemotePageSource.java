/*
 * Serves pages of Symbol entries from a single watchlist request. The first loadPage sends a
 * WatchlistPacket request, parses the reply on a WorkerPool thread and stores the entries in
 * items, then slices out the requested page on the UI thread. Later calls slice the stored list
 * without making a request. Page numbers start at 1, and the totalItems passed on is the full
 * entry count.
 */
package com.teltanor.etrade.th.common;

import android.app.Activity;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.WatchlistPacket;
import com.teltanor.transport.Packet;

import java.util.ArrayList;
import java.util.List;

public final class RemotePageSource implements PageSource {
    Activity activity;
    /**
     * The full parsed list; null until the first reply arrives, after which loadPage answers from
     * it.
     */
    List<Symbol> items;
    private int category;
    private WatchlistPacket fetcher;
    private byte flag;
    private int periodCode;
    private byte sortOrder;

    public RemotePageSource(Activity activity, int category, byte sortOrder, int periodCode, byte flag) {
        this.items = null;
        this.activity = activity;
        this.category = category;
        this.sortOrder = sortOrder;
        this.periodCode = periodCode;
        this.flag = flag;
        this.fetcher = new WatchlistPacket(this.activity, category);
    }

    @Override
    public final PageSource copy()
    {
        // The copy gets a new request object through the constructor but shares the list already
        // fetched.
        RemotePageSource result = new RemotePageSource(this.activity, this.category, this.sortOrder, this.periodCode, this.flag);
        result.items = this.items;
        return result;
    }

    @Override
    public final void loadPage(final int pageIndex, final int pageSize, final PageResultListener listener)
    {
        if (this.items != null)
        {
            paginate(pageIndex, pageSize, listener);
            return;
        }
        // The listener is called only after a reply's payload has been parsed; parsing runs off
        // the UI thread and paginate is posted back to it, so the listener runs on the UI thread.
        this.fetcher.send(WatchlistPacket.encode(this.sortOrder, this.periodCode, this.flag), new KmmRequest.ResponseListener() {
            @Override
            public final void onResult(final Packet packet)
            {
                WorkerPool.execute(new Runnable() {
                    @Override
                    public final void run()
                    {
                        RemotePageSource.this.items = WatchlistPacket.parse(packet.payload).entries;
                        RemotePageSource.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run()
                            {
                                RemotePageSource.this.paginate(pageIndex, pageSize, listener);
                            }
                        });
                    }
                });
            }

            @Override
            public final void onFinish()
            {
            }
        });
    }

    @Override
    public final void refresh()
    {
        // Only the request object is reset; items is left as it is, so later loadPage calls keep
        // slicing the stored list.
        this.fetcher.reset();
    }

    final void paginate(int pageIndex, int pageSize, PageResultListener listener)
    {
        int totalSize = this.items.size();
        if (totalSize == 0)
        {
            // An empty list is reported as page 0 with 0 items.
            listener.onPageLoaded(0, 0, this.items);
            return;
        }
        // Offsets past the last entry fall back to page 1. With 45 entries and pageSize 20, page 3
        // gives offset 40 and entries 40 to 44; page 4 gives offset 60, which is reset to 0.
        int offset = (pageIndex - 1) * pageSize;
        if (offset > totalSize - 1) {
            offset = 0;
        }
        List pageItems = new ArrayList();
        for (int i = 0; i < pageSize; i++)
        {
            int index = offset + i;
            if (index >= totalSize) {
                break;
            }
            pageItems.add(this.items.get(index));
        }
        // Reports the page actually served, so an offset that was reset is reported as page 1.
        int resultPageIndex = offset / pageSize + 1;
        listener.onPageLoaded(resultPageIndex, totalSize, pageItems);
    }

    @Override
    public final Object clone()
    {
        return copy();
    }
}
