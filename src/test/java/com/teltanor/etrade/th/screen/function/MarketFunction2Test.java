/*
 * Drives MarketFunction2 on a watchlist screen and checks which page object it builds for a chosen
 * category. A category routed through a CaPageLoader must open a FuturesQuoteScreen, and any other
 * list must open a WatchlistFunction holding that very NamedRef. Categories also arrive through
 * consumeEvent as a PagedList, and the function shows whichever entry the list marks as current. A
 * MyFavoriteStockChanged event naming the option behind the shown list clears currentCategory.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.ScreenRegistry2;
import com.teltanor.etrade.th.common.CaPageLoader;
import com.teltanor.etrade.th.common.PagedList;
import com.teltanor.etrade.th.common.SourcePageLoader;
import com.teltanor.etrade.th.model.NamedRef;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.OptionRequest;
import com.teltanor.etrade.th.records.ReportRecord;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenNine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/** The watchlist (2000) shows the chosen list in the page that fits it. */
@RunWith(RobolectricTestRunner.class)
public class MarketFunction2Test {
    private MarketFunction2 market;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenCallback callback = (ScreenCallback) Proxy.newProxyInstance(ScreenCallback.class.getClassLoader(),
                new Class<?>[] {ScreenCallback.class}, (proxy, method, args) -> null);
        // Every callback method returns null, so the market function runs inside a real screen
        // with no live host.
        ThreeFunctionScreenNine screen = new ThreeFunctionScreenNine(activity, callback, ScreenRegistry2.Screen.S2000, 2000, new FrameLayout(activity));
        market = new MarketFunction2(screen, new LinearLayout(activity));
    }

    /**
     * Builds a favourites-style category: an option with code 2 and one symbol, PTT, wrapped in a
     * SourcePageLoader. The third test reaches that same option object again through list.route.
     */
    private static NamedRef favourites(String name) {
        OptionRequest.Option option = new OptionRequest.Option();
        option.code = 2;
        option.label = name;
        option.children.add(new Symbol((byte) 0, "PTT"));
        return new NamedRef(name, new SourcePageLoader(option), (byte) 1);
    }

    @Test
    public void optionChainGoesToFuturesPageAndOtherListsToWatchlist() {
        // Selecting a second category replaces the page built for the first. The assertSame check
        // proves the watchlist keeps the caller's NamedRef rather than a copy.
        market.selectCategory(new NamedRef("S50", new CaPageLoader(new ReportRecord.ReportHeader()), (byte) 3));
        assertTrue(market.page instanceof FuturesQuoteScreen);

        NamedRef list = favourites("Mine");
        market.selectCategory(list);
        assertTrue(market.page instanceof WatchlistFunction);
        assertSame(list, ((WatchlistFunction) market.page).ref);
    }

    @Test
    public void chosenCategoriesAreShownFromTheirCurrentEntry() {
        NamedRef first = favourites("A");
        NamedRef second = favourites("B");
        // The PagedList's second argument, 1, marks B as current, so B rather than A must be
        // shown. A true return means the event was handled.
        assertTrue(market.consumeEvent(null, ScreenEventType.OnCategory, new PagedList<NamedRef>(Arrays.asList(first, second), 1)));
        market.destroy();
        // Idling the main looper runs work the function posted. The assertions show the chosen
        // category is applied even though destroy was called first.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(second, market.currentCategory);
        assertSame(second, ((WatchlistFunction) market.page).ref);
    }

    @Test
    public void changedFavouriteListIsLoadedAgain() {
        NamedRef list = favourites("Mine");
        market.consumeEvent(null, ScreenEventType.OnCategory, new PagedList<NamedRef>(Arrays.asList(list), 0));
        market.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // The source passed is the exact option object inside the shown list's loader. Handling
        // the change sets currentCategory to null, so the list will be picked and loaded again.
        assertTrue(market.consumeEvent(null, ScreenEventType.MyFavoriteStockChanged, ((SourcePageLoader) list.route).source));
        assertNull(market.currentCategory);
    }
}
