/*
 * Shows three sub-pages in a `ViewPager`, with a page indicator, and marks only one of them
 * visible at a time. `hideKeyboard` builds the three pages, collects their views into a fixed
 * adapter and listens for swipes. A swipe posts `showPage`, which clears every page's `visible2`
 * flag and sets the chosen one. It then calls that page's `onShow`, moves the indicator and moves
 * the pager. `destroy` re-shows the current page, `getLayoutWidth` hides all three pages, and
 * `getFlags` is forwarded to each page.
 */
package com.teltanor.etrade.th.screen.function;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.component.PageIndicator;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.screen.FunctionScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * 市場講評主畫面
 */
public final class Function2001Pager extends ScreenFunction {
		
	/** 盤勢總覽 */
	private IndexPanel firstPage;
	
	private MarketTabFunction secondPage;
	
	/** 全部 */
	private MarketP3Function thirdPage;
	
	/** 目前主頁 */
	private int currentPage = 0;
	
	/** 頁面切換容器 */
	private ViewPager pager;
	
	/**頁面索引*/
	private PageIndicator pageIndicator;
	
	public Function2001Pager(FunctionScreen screen, ViewGroup container) {
		super(screen, container);
		// The pages and pager are created inside `hideKeyboard`, so they exist once the
		// constructor returns.
		super.rootView3 = hideKeyboard();		
	}
	
	/**
	 * `currentPage` is set first, so the `onPageSelected` fired by `setCurrentItem` below sees the
	 * same index and returns early. An index outside 0..2 leaves all three pages hidden.
	 */
	private void showPage(final int page) {
		currentPage = page;
		pageIndicator.setPagePosition(page);
		firstPage.visible2 = false;
		secondPage.visible2= false;
		thirdPage.visible2 = false;
		if (page == 0) {
			firstPage.visible2 = true;
			firstPage.onShow();
		}
		else if (page == 1) {
			secondPage.visible2 = true;
			secondPage.onShow();
		}
		else if (page == 2) {
			thirdPage.visible2 = true;
			thirdPage.onShow();
		}
		pager.setCurrentItem(page);
	}

	

	@Override
	protected boolean consumeEvent(ScreenFunction source,
			ScreenEvent.ScreenEventType eventType, Object dataset) {
		// `Open2001` is always consumed. With a `Bundle` dataset it only resets the page index to
		// 0 and does not call `showPage`. Otherwise, once loaded, it posts a reset of `dirty`.
		if (eventType == ScreenEvent.ScreenEventType.Open2001) {
			if ((dataset == null) || !(dataset instanceof Bundle)) {
				if (loaded)
					handler.post(new Runnable() {
						@Override
						public void run() {
							dirty = false;
						}
					});
			} else
				currentPage = 0;
			return true;
		}
		return false;
	}

	@Override
	protected View hideKeyboard() {
		LayoutInflater inflater = LayoutInflater.from(screen2.activity);
		View view = inflater.inflate(R.layout.function_2001_main, container2,
				false); // 勿忘第三個參數

		pager = (ViewPager) view.findViewById(R.id.viewpager);
		pageIndicator = (PageIndicator) view.findViewById(R.id.pageindicator);

		// Each page gets the pager as its container and this pager screen as its host.
		firstPage = new IndexPanel(screen2, pager, this);
		secondPage = new MarketTabFunction(screen2, pager, this);
		thirdPage = new MarketP3Function(screen2, pager, this);
		
		// All pages start hidden until `showPage` picks one.
		firstPage.visible2 = false;
		secondPage.visible2 = false;
		thirdPage.visible2 = false;
		List<View> views = new ArrayList<View>();
		views.add(firstPage.notifyScreenChanged());
		views.add(secondPage.notifyScreenChanged());
		views.add(thirdPage.notifyScreenChanged());
		
		
		// The indicator count follows the view list, so here it has three positions and starts on
		// the first.
		pageIndicator.setPageCount(views.size());
		pageIndicator.setPagePosition(0);
		
		PageAdapter adapter = new PageAdapter(views);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrolled(final int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageSelected(final int index) {
				// This skips the repeat call caused by `showPage`'s own `setCurrentItem`, and
				// swipes that land on the current page.
				if (currentPage == index)
					return;
				
				// Posting defers `showPage` until after the pager has finished delivering this
				// selection callback.
				pager.post(new Runnable() {
					@Override
					public void run() {
						showPage(index);
					}
				});
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Nothing			
			}});

		return view;
	}

	@Override
	protected void destroy() {
		// Re-applies visibility and `onShow` for whichever page was last current.
		showPage(currentPage);		
	}

	@Override
	protected void getLayoutWidth() {
		// Every page is hidden, whichever one was visible.
		firstPage.onHide();
		secondPage.onHide();
		thirdPage.onHide();
	}
	
	@Override
	public void getFlags() {
		firstPage.getFlags();
		secondPage.getFlags();
		thirdPage.getFlags();
	}

	
	
	/**
	 * Adapts the fixed list of prebuilt views. Each view serves as its own page key, so
	 * `isViewFromObject` compares by identity.
	 */
	public final class PageAdapter extends PagerAdapter {

		private List<View> pages;

		/**
		 * @param pages
		 *            views created by {@link Function2001Pager#hideKeyboard()}
		 */
		public PageAdapter(List<View> pages) {
			this.pages = pages;
		}	
		
		// 回傳 pager 頁數
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view by position rather than by the passed object; the two are the same
			// view.
			container.removeView(pages.get(position));
		}
	}
}
