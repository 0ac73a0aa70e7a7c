/*
 * Walks a paged list of 25 symbols forward, backward and to a chosen page, recording each item the
 * callbacks report. Every call moves one shared cursor, so the expected list holds only for this
 * exact order of calls.
 */
package com.teltanor.etrade.th.common;

import static org.junit.Assert.assertEquals;

import com.teltanor.etrade.th.model.Symbol;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PagedListTest {

    /**
     * Both the item callback and the page callback append here, and the final assertion compares
     * the whole list in order.
     */
    private final List<String> seen = new ArrayList<String>();
    private final PagedList.ItemCallback<Symbol> record = new PagedList.ItemCallback<Symbol>() {
        public void onItem(Symbol item) { seen.add(item.text); }
    };

    @Test
    public void pagesOfTenOverTwentyFiveSymbolsWrapAtBothEnds() {
        List<Symbol> all = new ArrayList<Symbol>();
        for (int i = 0; i < 25; i++) {
            all.add(new Symbol((byte) 0, "S" + i));
        }
        // The loader serves the in-memory list. The last argument, 10, is the page size, which
        // gives three pages for 25 items.
        PagedList<Symbol> pages = new PagedList<Symbol>(null, -1, new ListPageLoader(all), 0, 0, 10);

        pages.current(record);             // loads page 1 of 3
        assertEquals(3, pages.pageCount);
        for (int i = 0; i < 10; i++) {
            pages.next(record);            // S1..S9, then page 2 starts at S10
        }
        assertEquals(2, pages.page);
        pages.previous(record);            // back to page 1, on its last item
        pages.previous(record);
        // Jumping to page 3 reports its 5 items (25 minus 20) and leaves the cursor on S20 without
        // an item callback, so the next step yields S21.
        pages.loadPage(3, new PagedList.PageCallback<Symbol>() {
            public void onPageLoaded(int page, int pageCount, List<Symbol> items) {
                seen.add(page + ":" + items.size());
            }
        });
        for (int i = 0; i < 5; i++) {
            pages.next(record);            // S21..S24, then past the last page wraps to S0
        }
        assertEquals("[S0, S1, S2, S3, S4, S5, S6, S7, S8, S9, S10, S9, S8, 3:5, S21, S22, S23, S24, S0]",
                seen.toString());
    }
}
