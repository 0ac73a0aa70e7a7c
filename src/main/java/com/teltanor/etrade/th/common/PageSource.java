/*
 * Interface for a provider of numbered pages. PagedList requests pages through loadPage, copies a
 * source when it is built, and derives its page count from the totalItems given to
 * PageResultListener.
 */
package com.teltanor.etrade.th.common;

import java.util.List;

public abstract interface PageSource {
    public abstract PageSource copy();

    public abstract void loadPage(int pageIndex, int pageSize,
                                  PageResultListener listener);

    public abstract void refresh();

    public abstract interface PageResultListener {
        public abstract void onPageLoaded(int pageIndex, int totalItems,
                                          List<?> items);
    }
}
