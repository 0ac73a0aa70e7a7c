/*
 * Walks through a list one item at a time, across pages. Items may be given up front or pulled
 * from a PageSource one page at a time; items, index, page and pageCount hold the current page and
 * position, and the source's result listener rewrites them. next and previous step within the
 * loaded page. Past either end they call moveTo, which either wraps to the first or last item
 * locally or asks the source for the following or preceding page, wrapping around the page count.
 * Callbacks run synchronously when there is no source, and otherwise when the source answers.
 */
package com.teltanor.etrade.th.common;

import java.util.ArrayList;
import java.util.List;

public final class PagedList<T> {
    /**
     * The current page of items. Null means nothing is loaded and index is -1; otherwise index is
     * a position within this list.
     */
    public List<T> items;
    public PageSource source;
    public int page;
    public int pageCount;
    /**
     * Items per page requested from the source, and the divisor for pageCount; defaults to 20.
     */
    int pageSize;
    int index;

    private PagedList()
    {
        this.items = null;
        this.source = null;
        this.page = 0;
        this.pageCount = 0;
        this.pageSize = 20;
    }

    /**
     * A local list with no source, counted as page 1 of 1, so next and previous wrap around within
     * the list.
     */
    public PagedList(List<T> initialItems, int initialIndex)
    {
        this(initialItems, initialIndex, null, 1, 1, 20);
    }

    public PagedList(List<T> initialItems, int initialIndex, PageSource pageSource, int initialPage, int initialPageCount, int initialPageSize)
    {
        this.items = null;
        this.source = null;
        this.page = 0;
        this.pageCount = 0;
        this.pageSize = 20;
        // A null or empty list discards the given index, page and page count and leaves an empty
        // state for the first navigation call to fill from the source; the source and page size
        // are still taken.
        if ((initialItems == null) || (initialItems.isEmpty()))
        {
            this.items = null;
            this.index = -1;
            this.page = 0;
            this.pageCount = 0;
        }
        else {
            this.items = initialItems;
            this.index = initialIndex;
            this.page = initialPage;
            this.pageCount = initialPageCount;
        }
        PageSource sourceCopy = null;
        if (pageSource != null) {
            // The list keeps the instance returned by pageSource.copy(), not the caller's own
            // source.
            sourceCopy = pageSource.copy();
        }
        this.source = sourceCopy;
        this.pageSize = initialPageSize;
    }

    private void moveTo(final boolean forward, final ItemCallback<T> callback)
    {
        if (this.source != null)
        {
            // Page 0 means nothing has loaded yet, so page 1 is fetched in either direction.
            // Otherwise forward from the last page wraps to 1 and backward from page 1 wraps to
            // pageCount: with pageCount 3, forward from 3 gives 1 and backward from 1 gives 3.
            int targetPage = 1;
            if (this.page > 0) {
                if (forward)
                {
                    targetPage = 1 + this.page;
                    if (targetPage > this.pageCount) {
                        targetPage = 1;
                    }
                }
                else
                {
                    targetPage = this.page - 1;
                    if (targetPage <= 0) {
                        targetPage = this.pageCount;
                    }
                }
            }
            this.source.loadPage(targetPage, this.pageSize, new PageSource.PageResultListener() {
                @Override
                public final void onPageLoaded(int pageIndex, int totalItems, List<?> newItems)
                {
                    page = pageIndex;
                    // pageCount is rounded up: 45 items at 20 per page gives ceil(2.25) = 3.
                    pageCount = ((int)Math.ceil((float) totalItems / pageSize));
                    if ((newItems != null) && (!newItems.isEmpty())) {
                        items = ((List<T>)newItems);
                        // Moving forward lands on the first item of the new page and moving back
                        // lands on its last, so previous() carries on from the end of the earlier
                        // page.
                        if (forward) {
                            index = 0;
                        } else {
                            index = newItems.size() - 1;
                        }
                        if (callback != null) {
                            callback.onItem((T) newItems.get(index));
                        }
                    }
                    else if ((items != null) && (!items.isEmpty())) {
                        // The page came back empty, so the items already held are kept and the
                        // position jumps to their first or last item.
                        if (forward) {
                            index = 0;
                        } else {
                            index = items.size() - 1;
                        }
                        if (callback != null) {
                            callback.onItem(items.get(index));
                        }
                    }
                    else
                    {
                        // With nothing loaded on either side, the list becomes empty and the
                        // callback is not called.
                        items = null;
                        index = -1;
                    }
                }
            });
            return;
        }
        // Without a source the walk wraps around the same list: forward from the last item returns
        // to index 0, and backward from the first goes to the last.
        if ((this.items == null) || (this.items.isEmpty())) {
            return;
        }
        if (forward) {
            this.index = 0;
        } else {
            this.index = (this.items.size() - 1);
        }
        if (callback != null) {
            callback.onItem(this.items.get(this.index));
        }
    }

    public final void refresh()
    {
        if (this.source != null) {
            this.source.refresh();
        }
    }

    /**
     * With a source, the loaded page replaces items even when it is empty or null, and the
     * position resets to the page's first item; callback must not be null. Without a source, the
     * items held (or a new empty list) are returned with the current page numbers.
     */
    public final void loadPage(int targetPage, final PageCallback<T> callback)
    {
        if (this.source != null) {
            this.source.loadPage(targetPage, this.pageSize, new PageSource.PageResultListener() {
                @Override
                public final void onPageLoaded(int pageIndex, int totalItems, List<?> newItems)
                {
                    page = pageIndex;
                    pageCount = ((int)Math.ceil((float) totalItems / pageSize));
                    items = ((List<T>)newItems);
                    index = 0;
                    callback.onPageLoaded(page, pageCount, items);
                }
            });
            return;
        }
        List<T> localItems = this.items;
        if (localItems == null) {
            localItems = new ArrayList<>();
        }
        callback.onPageLoaded(this.page, this.pageCount, localItems);
    }

    public final void setItems(List<T> newItems, int newIndex)
    {
        this.items = newItems;
        this.index = newIndex;
    }

    /**
     * Returns the item at index when a page is held; otherwise moveTo forward is asked, and it
     * never calls back if nothing is available.
     */
    public final void current(ItemCallback<T> callback)
    {
        if ((this.items != null) && (!this.items.isEmpty()))
        {
            callback.onItem(this.items.get(this.index));
            return;
        }
        moveTo(true, callback);
    }

    /**
     * Page 1 is fetched only when items is null; an empty list that is not null is returned as it
     * is.
     */
    public final void loadItems(PageCallback<T> callback)
    {
        if (this.items == null)
        {
            loadPage(1, callback);
            return;
        }
        callback.onPageLoaded(this.page, this.pageCount, this.items);
    }

    public final int size()
    {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    /**
     * Example: with 20 items and index 19, nextIndex 20 is past the end, so moveTo loads the next
     * page or wraps around.
     */
    public final void next(ItemCallback<T> callback)
    {
        if ((this.items != null) && (!this.items.isEmpty()))
        {
            int nextIndex = 1 + this.index;
            if (nextIndex >= this.items.size())
            {
                moveTo(true, callback);
                return;
            }
            this.index = nextIndex;
            if (callback != null) {
                callback.onItem(this.items.get(nextIndex));
            }
            return;
        }
        moveTo(true, callback);
    }

    public final void previous(ItemCallback<T> callback)
    {
        if ((this.items != null) && (!this.items.isEmpty()))
        {
            int prevIndex = this.index - 1;
            if (prevIndex < 0)
            {
                moveTo(false, callback);
                return;
            }
            this.index = prevIndex;
            if (callback != null) {
                callback.onItem(this.items.get(prevIndex));
            }
            return;
        }
        moveTo(false, callback);
    }

    /**
     * True while there is more than one page, while nothing has been loaded yet, or while the page
     * holds more than one item.
     */
    public final boolean hasMore()
    {
        return (this.pageCount > 1) || (this.items == null) || (this.items.size() > 1);
    }

    @Override
    public final Object clone()
    {
        return copy();
    }

    /**
     * The items list is shared by reference, the source goes through its own copy(), and the
     * position and page numbers are copied as values.
     */
    public final PagedList<T> copy()
    {
        PagedList result = new PagedList();
        result.items = this.items;
        PageSource ps = null;
        if (this.source != null) {
            ps = this.source.copy();
        }
        result.source = ps;
        result.page = this.page;
        result.pageCount = this.pageCount;
        result.pageSize = this.pageSize;
        result.index = this.index;
        return result;
    }

    public static abstract interface PageCallback<T> {
        public abstract void onPageLoaded(int page, int pageCount,
                                          List<T> items);
    }

    public static abstract interface ItemCallback<T> {
        public abstract void onItem(T item);
    }
}
