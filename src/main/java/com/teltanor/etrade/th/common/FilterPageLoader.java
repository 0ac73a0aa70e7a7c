/*
 * Loads a filtered list from the server one page at a time. Each page request sends the page size,
 * page number and the filter symbol's group kind and code through a ConfirmMessage service. The
 * reply is decoded on a worker thread and the page is reported on the UI thread. Nothing is
 * cached, so every loadPage call is a new request.
 */
package com.teltanor.etrade.th.common;

import android.app.Activity;

import com.teltanor.core.task.WorkerPool;
import com.teltanor.etrade.th.records.ConfirmMessage;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.records.SymbolTableMessage;
import com.teltanor.transport.Packet;

public final class FilterPageLoader implements PageSource {
    Activity activity;
    private int accountType;
    private SymbolTableMessage.Symbol filter;
    private ConfirmMessage service;

    public FilterPageLoader(Activity activity, int accountType, SymbolTableMessage.Symbol filter) {
        this.activity = activity;
        this.accountType = accountType;
        this.filter = filter;
        // Each loader owns its own service, so copy gives the copy a separate one built from the
        // same activity and account type.
        this.service = new ConfirmMessage(activity, accountType);
    }

    @Override
    public final PageSource copy() {
        return new FilterPageLoader(this.activity, this.accountType, this.filter);
    }

    @Override
    public final void loadPage(int pageNum, int pageSize, PageSource.PageResultListener listener) {
        this.service.send(ConfirmMessage.encode(pageSize, pageNum, this.filter.group.kind, this.filter.code), new KmmRequest.ResponseListener() {
            @Override
            public final void onFinish() {
            }

            @Override
            public final void onResult(Packet packet) {
                WorkerPool.execute(new Runnable() {
                    @Override
                    public final void run() {
                        // Decoding runs on WorkerPool; only the listener callback is posted back
                        // to the activity's UI thread.
                        ConfirmMessage.Confirmation result = ConfirmMessage.decode(packet.payload);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // The decoded status is passed where the list loaders pass their
                                // total item count.
                                listener.onPageLoaded(pageNum, result.status, result.orders);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public final void refresh() {
        this.service.reset();
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
