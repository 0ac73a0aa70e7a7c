/*
 * Hosts two function pages, a favorite-quote page and a stock-rank page, in a ViewPager with a
 * page indicator. hideKeyboard, called from the constructor, inflates the layout, creates both
 * pages and installs the adapter and page-change listener. Selecting a different page goes through
 * showPage, which marks only that page visible and calls its onShow. Lifecycle overrides forward
 * to both pages, and consumeEvent handles the 2003 open, ticker-summary and favorite-group events.
 */
package com.teltanor.etrade.th.screen.function;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.component.PageIndicator;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.ArrayList;
import java.util.List;

/*
 * Function 2003: two pages shown in a ViewPager with a page indicator.
 */
public final class TabbedFunctionScreen extends ScreenFunction {
    private ViewPager viewPager;
    private PageIndicator pageIndicator;

    private FavoriteQuoteFunction firstPage;
    private StockRankFunction secondPage;

    /**
     * Last page passed to showPage; onPageSelected compares against it to ignore reselecting the
     * same page.
     */
    private int currentPage = 0;

    public TabbedFunctionScreen(FunctionScreen screen2, ViewGroup root) {
        super(screen2, root);
        // rootView3 is the root inflated by hideKeyboard, which also creates both pages, so the
        // other overrides need this constructor to have run.
        this.rootView3 = hideKeyboard();
    }

    /**
     * currentPage is set first, so if setCurrentItem at the end fires onPageSelected again, the
     * guard returns early. Both visible2 flags are cleared, then only the selected page is set; a
     * page other than 0 or 1 leaves both false.
     */
    private void showPage(int page) {
        this.currentPage = page;
        this.pageIndicator.setPagePosition(page);
        this.firstPage.visible2 = false;
        this.secondPage.visible2 = false;

        if (this.currentPage == 0) {
            this.firstPage.visible2 = true;
            this.firstPage.onShow();
        } else if (this.currentPage == 1) {
            secondPage.visible2 = true;
            secondPage.onShow();
        }

        this.viewPager.setCurrentItem(page);
    }

    @Override
    protected boolean consumeEvent(ScreenFunction source, ScreenEventType type, Object parameter) {
        // Open2003 is always consumed; only when already loaded does it post a task clearing dirty
        // on the handler.
        if (type == ScreenEventType.Open2003) {
            if (this.loaded) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dirty = false;
                    }
                });
            }

            return true;
        } else if (type == ScreenEventType.OpenTickerSummary) {
            // Switching the pager fires onPageSelected, which calls showPage if page 1 was not
            // already current.
            this.viewPager.setCurrentItem(1);

            return true;
        } else if (type == ScreenEventType.MyFavoriteGroupChanged) {
            // Forwarded to the favorite-quote page only, then falls through to return false.
            this.firstPage.propagateEvent(source, type, parameter);
        }

        return false;
    }

    @Override
    protected void getLayoutWidth() {
        // Hides both pages whichever one is current.
        this.firstPage.onHide();
        this.secondPage.onHide();
    }

    @Override
    public void getFlags() {
        // Forwards to both pages, first page first.
        this.firstPage.getFlags();
        this.secondPage.getFlags();
    }

    @Override
    protected View hideKeyboard() {
        final LayoutInflater inflater = LayoutInflater.from(this.screen2.activity);

        final View root = inflater.inflate(R.layout.function_2003_main, this.container2, false);

        this.viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        this.pageIndicator = (PageIndicator) root.findViewById(R.id.pageindicator);

        this.firstPage = new FavoriteQuoteFunction(this.screen2, this.viewPager, this);
        this.secondPage = new StockRankFunction(this.screen2, this.viewPager, this);

        // List order sets the page indexes: 0 is the favorite-quote page and 1 is the stock-rank
        // page, matching showPage and OpenTickerSummary.
        final List<View> pages = new ArrayList<View>();
        pages.add(this.firstPage.notifyScreenChanged());
        pages.add(this.secondPage.notifyScreenChanged());

        this.pageIndicator.setPageCount(pages.size());
        this.pageIndicator.setPagePosition(0);

        this.viewPager.setAdapter(new PageAdapter(pages));
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                if (currentPage == page) {
                    return;
                }

                showPage(page);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        return root;
    }

    public final class PageAdapter extends PagerAdapter {
        private List<View> pages;

        public PageAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return this.pages.size();
        }

        /**
         * The stored view is added and returned as the key, so isViewFromObject can compare by
         * identity; destroyItem removes the same view, while the list keeps it for reuse.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int page) {
            container.addView(this.pages.get(page));

            return this.pages.get(page);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int page, Object object) {
            container.removeView(pages.get(page));
        }
    }

    @Override
    protected void destroy() {
        // Calls showPage again for the current page, which re-marks it visible and calls its
        // onShow.
        showPage(this.currentPage);
    }

}
