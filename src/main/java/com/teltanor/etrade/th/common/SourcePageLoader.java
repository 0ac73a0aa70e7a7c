/*
 * Pages the children of one OptionRequest option in memory and calls back synchronously; copies
 * share the same option, and refresh does nothing.
 */
package com.teltanor.etrade.th.common;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.OptionRequest;

import java.util.ArrayList;
import java.util.List;

public final class SourcePageLoader implements PageSource {
    public OptionRequest.Option source;

    public SourcePageLoader(OptionRequest.Option source) {
        this.source = source;
    }

    @Override
    public final PageSource copy() {
        return new SourcePageLoader(this.source);
    }

    @Override
    public final void loadPage(int pageNum, int pageSize, PageSource.PageResultListener callback) {
        int totalItems = this.source.children.size();
        if(totalItems == 0) {
            // An empty source reports page 0 and total 0 with a fresh empty list rather than the
            // children list itself.
            callback.onPageLoaded(0, 0, new ArrayList<>());
            return;
        }

        int offset = (pageNum - 1) * pageSize;
        if(offset > totalItems - 1) {
            offset = 0;
        }

        List<Symbol> chunk = new ArrayList<>();
        int j = 0;
        // Collects up to pageSize items from offset and stops at the end of the list; with 7
        // children and pageSize 5, page 2 yields items 5 and 6 as page 2.
        while(j < pageSize) {
            int real = offset + j;
            if(real < totalItems) {
                chunk.add(this.source.children.get(real));
                ++j;
                continue;
            }

            break;
        }

        callback.onPageLoaded(offset / pageSize + 1, totalItems, chunk);
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
