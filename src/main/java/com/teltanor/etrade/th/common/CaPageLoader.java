/*
 * Turns a report header's list of key pairs into a flat list of symbols once, at construction, and
 * serves pages from it at once with no request. loadPage works out a start offset from the page
 * number and size, copies at most one page into a fresh list, and reports the page actually served
 * along with the total count. refresh does nothing, and copy and clone both build a new loader
 * over the same header.
 */
package com.teltanor.etrade.th.common;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.ReportRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens a report's key pairs into one list at construction, then pages through it in memory.
 */
public final class CaPageLoader implements PageSource {
    /**
     * Public and read again by copy, which rebuilds from it, so a copy picks up any changes made
     * to the header's items after this loader was built.
     */
    public ReportRecord.ReportHeader source;
    private List<Symbol> items;

    public CaPageLoader(ReportRecord.ReportHeader source) {
        this.source = source;
        this.items = new ArrayList<>();
        int c = source.items.size();
        for(int i = 0; i < c; ++i) {
            ReportRecord.ReportKey item = source.items.get(i);
            // Null halves are skipped, so a pair can add zero, one or two entries.
            if(item.first != null) {
                this.items.add(item.first);
            }

            if(item.second != null) {
                this.items.add(item.second);
            }
        }
    }

    @Override
    public final PageSource copy() {
        // The copy rebuilds the flat list from the same source rather than sharing it.
        return new CaPageLoader(this.source);
    }

    @Override
    public final void loadPage(int pageNum, int pageSize, PageSource.PageResultListener listener) {
        int totalItems = this.items.size();
        if(totalItems == 0) {
            // Returns a new empty list rather than the internal one, so callers cannot change it.
            listener.onPageLoaded(0, 0, new ArrayList<>());
            return;
        }

        // With pageSize 10, page 2 starts at offset 10; a start past the end falls back to the
        // first page.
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

        // The page number is worked out from the offset, so a fallback to offset 0 is reported as
        // page 1 even when a later page was asked for.
        listener.onPageLoaded(offset / pageSize + 1, totalItems, chunk);
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final Object clone() {
        return copy();
    }
}
