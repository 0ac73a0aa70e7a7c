/*
 * Runs a screen function whose switcher moves through a paged list of categories and shows the
 * chosen one in a page object. A left or right move asks the pager for the previous or next item.
 * The callback hops to the UI thread, where selectCategory swaps the page type when needed and
 * binds the category. A tap on the switcher opens a search dialog; its result comes back as an
 * OnCategory event that replaces the pager. destroy then loads the pager's current item or
 * restarts the existing page, and getLayoutWidth and getFlags both stop the page.
 */
package com.teltanor.etrade.th.screen.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltanor.component.MoveSwitcher;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenEvent;
import com.teltanor.etrade.th.common.CaPageLoader;
import com.teltanor.etrade.th.common.FavoriteDialogs;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SearchDialogController;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.SourcePageLoader;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Selection;
import com.teltanor.etrade.th.screen.FunctionScreen;

/**
 * Watchlist (2000): the switcher steps through the lists of the category pager, and the chosen
 * list is shown by a WatchlistFunction, or by a FuturesQuoteScreen for an option chain.
 */
public final class MarketFunction2 extends ScreenFunction {

	/**
	 * Starts as the list from FavoriteDialogs.createPages and is swapped whole by an OnCategory
	 * event; moves are ignored while it is null.
	 */
	PagedList<NamedRef> categoryPager;
	/**
	 * Null means the pager's current item still has to be shown; destroy checks it to choose
	 * between loading and restarting.
	 */
	NamedRef currentCategory;
	SearchTab page;
	MoveSwitcher switcher;

	public MarketFunction2(FunctionScreen screen, ViewGroup container) {
		super(screen, container);
		// The pages look up their widgets in this view, so it is built before any page.
		rootView3 = hideKeyboard();
		categoryPager = FavoriteDialogs.createPages(screen2.activity, screen2.screenType);
	}

	void selectCategory(NamedRef category) {
		currentCategory = category;
		switcher.setText(category.name);
		boolean chain = category.route instanceof CaPageLoader;
		// The page is rebuilt only when the route kind changes. Moving from a CaPageLoader
		// category to any other stops the FuturesQuoteScreen and makes a WatchlistFunction, while
		// two watchlist categories in a row reuse one page.
		if (page == null || chain != (page instanceof FuturesQuoteScreen)) {
			if (page != null)
				page.stop();
			page = chain ? new FuturesQuoteScreen(this) : new WatchlistFunction(this);
		}
		page.bind(category);
	}

	final PagedList.ItemCallback<NamedRef> categoryCallback = new PagedList.ItemCallback<NamedRef>() {
		@Override
		public void onItem(final NamedRef category) {
			// selectCategory changes widgets, so the item is handed to the UI thread before it
			// runs.
			screen2.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					selectCategory(category);
				}
			});
		}
	};

	@Override
	protected View hideKeyboard() {
		View view = LayoutInflater.from(screen2.activity).inflate(R.layout.function_2000_main, container2, false);
		switcher = (MoveSwitcher) view.findViewById(R.id.switcher);
		// The switch starts off; destroy turns it on once the pager holds more than one list.
		switcher.setSwitchOn(false);
		switcher.setLargeText();
		switcher.setOnActionListener(new MoveSwitcher.OnActionListener() {
			@Override
			public void onClick() {
				// The chosen lists come back as OnCategory to this function.
				Selection selection = new Selection(screen2.screenType, 1);
				selection.listener = new Selection.ResultListener() {
					@Override
					public void onResult(PagedList<?> rowList) {
						propagateEvent(null, ScreenEvent.ScreenEventType.OnCategory, rowList);
					}
				};
				new SearchDialogController(screen2, selection).show();
			}

			@Override
			public void onMoveLeft() {
				if (categoryPager != null)
					categoryPager.previous(categoryCallback);
			}

			@Override
			public void onMoveRight() {
				if (categoryPager != null)
					categoryPager.next(categoryCallback);
			}
		});
		return view;
	}

	@Override
	protected boolean consumeEvent(ScreenFunction sender, ScreenEvent.ScreenEventType msg, Object data) {
		if (msg == ScreenEvent.ScreenEventType.OnCategory) {
			// An OnCategory without a list is passed on rather than consumed.
			if (data == null)
				return false;
			categoryPager = (PagedList<NamedRef>) data;
			// Clearing the category makes the next destroy show the new pager's current item.
			currentCategory = null;
			return true;
		}
		if (msg == ScreenEvent.ScreenEventType.MyFavoriteGroupChanged) {
			// A renamed favourite group shows its new name.
			if (currentCategory != null && currentCategory.route instanceof SourcePageLoader
					&& SessionState.getInstance().accountFilter.options.contains(((SourcePageLoader) currentCategory.route).source)) {
				currentCategory.name = ((SourcePageLoader) currentCategory.route).source.label;
				switcher.setText(currentCategory.name);
			}
			return false;
		}
		// A page that takes the event has its list loaded again.
		if (page != null && page.onEvent(msg, data)) {
			currentCategory = null;
			return true;
		}
		return false;
	}

	@Override
	protected void destroy() {
		if (currentCategory == null) {
			if (categoryPager != null) {
				switcher.setSwitchOn(categoryPager.size() > 1);
				categoryPager.current(categoryCallback);
			}
			return;
		}
		// page is never null here, because selectCategory always creates one when it sets
		// currentCategory.
		page.start();
	}

	@Override
	protected void getLayoutWidth() {
		if (page != null)
			page.stop();
	}

	@Override
	public void getFlags() {
		if (page != null)
			page.stop();
	}
}
