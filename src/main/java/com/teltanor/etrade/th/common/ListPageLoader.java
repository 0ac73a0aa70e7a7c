/*
 * Pages an in-memory list of symbols and calls the listener before loadPage returns; copies share
 * the same list, and refresh does nothing.
 */
package com.teltanor.etrade.th.common;

import com.teltanor.etrade.th.model.Symbol;

import java.util.ArrayList;
import java.util.List;

public final class ListPageLoader implements PageSource {
    private List<Symbol> items;

    public ListPageLoader(List<Symbol> items) {
        this.items = items;
    }

    @Override
    public final PageSource copy() {
        return new ListPageLoader(items);
    }

    @Override
    public final void loadPage(int pageNum, int pageSize, PageSource.PageResultListener callback) {
        int totalItems = this.items.size();
        if(totalItems == 0) {
            callback.onPageLoaded(0, 0, this.items);
            return;
        }

        // Pages are 1-based, and an offset past the last item falls back to the first page. With
        // 25 items and pageSize 10, page 3 gives items 20 to 24 reported as page 3. Page 4 gives
        // offset 30, which is reset to 0 and reported as page 1.
        int offset = (pageNum - 1) * pageSize;
        if(offset > totalItems - 1) {
            offset = 0;
        }

        List<Symbol> chunk = new ArrayList<>();
        for(int j = 0; j < pageSize; ++j) {
            int real = offset + j;
            if(real >= totalItems) {
                break;
            }

            chunk.add(this.items.get(real));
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
