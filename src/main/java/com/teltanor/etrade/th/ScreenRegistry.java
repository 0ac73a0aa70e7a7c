/*
 * Maps each menu ScreenGroup to an entry holding its title resource, icon and the event that opens
 * it, and groups those menus into fixed per-section arrays. The map is filled once by the static
 * initializer with one entry for every group, so lookups by a non-null group never return null.
 * openGroupScreen reads an entry and either dispatches its open event through the given
 * ScreenFunction, opens the developer settings, or shows a toast.
 */
package com.teltanor.etrade.th;

import com.teltanor.component.ToastUtil;
import com.teltanor.etrade.th.developer.DeveloperSettingNavigator;
import com.teltanor.etrade.th.screen.function.ScreenFunction;

import java.util.HashMap;
import java.util.Map;

public final class ScreenRegistry {

    /**
     * One menu item: its group, display resources and the event that opens its screen.
     */
    public static final class ScreenEntry {
        // 頁面群組對照資訊

        public ScreenGroup screen;
        public int iconRes;
        public int titleRes;
        public ScreenEvent.ScreenEventType action;

        /**
         * Every entry gets the launcher icon; only the title and action differ between groups, and
         * tRes is a string resource.
         */
        public ScreenEntry(ScreenGroup s, int tRes, ScreenEvent.ScreenEventType a) {
            screen = s;
            iconRes = R.drawable.ic_launcher;
            titleRes = tRes;
            action = a;
        }
    }

    public enum ScreenGroup {
        // APP中的各頁面群組
        Developer,
        Market,
        Watchlist,
        Bid,
        Ticker,
        Quote,
        Chart,
        News,
        Research,
        BuySell,
        OrderBook,
        Portfolio,
        DealSummary,
        EService,
        Setting,
        MyFavoriteSetting,
        WatchlistSetting,
        OrderSetting,
        PasswordSetting
    }

    /**
     * Keyed by group; all 19 groups are put here, Developer and Research with the NULL event.
     */
    private static Map<ScreenGroup, ScreenEntry> entries = new HashMap<>();

    static {
        // 建立頁面群組對照表

        entries.put(ScreenGroup.Developer, new ScreenEntry(ScreenGroup.Developer, R.string.icon_0, ScreenEvent.ScreenEventType.NULL));
        // Many groups reuse an event that ScreenRegistry2 pairs with a screen, such as Open2001
        // for S2001; Quote and Chart use their _Weak variants instead.
        entries.put(ScreenGroup.Market, new ScreenEntry(ScreenGroup.Market, R.string.icon_market, ScreenEvent.ScreenEventType.Open2001));
        entries.put(ScreenGroup.Watchlist, new ScreenEntry(ScreenGroup.Watchlist, R.string.icon_watchlist, ScreenEvent.ScreenEventType.Open2000));
        entries.put(ScreenGroup.Bid, new ScreenEntry(ScreenGroup.Bid, R.string.icon_bid, ScreenEvent.ScreenEventType.Open2033));
        entries.put(ScreenGroup.Ticker, new ScreenEntry(ScreenGroup.Ticker, R.string.icon_ticker, ScreenEvent.ScreenEventType.Open2003));
        entries.put(ScreenGroup.Quote, new ScreenEntry(ScreenGroup.Quote, R.string.icon_quote, ScreenEvent.ScreenEventType.Open2031_Weak));
        entries.put(ScreenGroup.Chart, new ScreenEntry(ScreenGroup.Chart, R.string.icon_chart, ScreenEvent.ScreenEventType.Open2032_5000_Weak));
        entries.put(ScreenGroup.News, new ScreenEntry(ScreenGroup.News, R.string.icon_news, ScreenEvent.ScreenEventType.Open6001));
        entries.put(ScreenGroup.Research, new ScreenEntry(ScreenGroup.Research, R.string.icon_research, ScreenEvent.ScreenEventType.NULL));
        entries.put(ScreenGroup.BuySell, new ScreenEntry(ScreenGroup.BuySell, R.string.icon_buysell, ScreenEvent.ScreenEventType.Open1000));
        entries.put(ScreenGroup.OrderBook, new ScreenEntry(ScreenGroup.OrderBook, R.string.icon_order_book, ScreenEvent.ScreenEventType.Open1050));
        entries.put(ScreenGroup.Portfolio, new ScreenEntry(ScreenGroup.Portfolio, R.string.icon_portfolio, ScreenEvent.ScreenEventType.Open3000));
        entries.put(ScreenGroup.DealSummary, new ScreenEntry(ScreenGroup.DealSummary, R.string.icon_deal_summary, ScreenEvent.ScreenEventType.Open3001));
        entries.put(ScreenGroup.EService, new ScreenEntry(ScreenGroup.EService, R.string.icon_e_service, ScreenEvent.ScreenEventType.Open8000));
        entries.put(ScreenGroup.Setting, new ScreenEntry(ScreenGroup.Setting, R.string.icon_settings, ScreenEvent.ScreenEventType.Open0001));
        entries.put(ScreenGroup.MyFavoriteSetting, new ScreenEntry(ScreenGroup.MyFavoriteSetting, R.string.icon_myfavorite_setting, ScreenEvent.ScreenEventType.Open0004));
        entries.put(ScreenGroup.WatchlistSetting, new ScreenEntry(ScreenGroup.WatchlistSetting, R.string.icon_watchlist_setting, ScreenEvent.ScreenEventType.Open0005));
        entries.put(ScreenGroup.OrderSetting, new ScreenEntry(ScreenGroup.OrderSetting, R.string.icon_order_setting, ScreenEvent.ScreenEventType.Open0002));
        entries.put(ScreenGroup.PasswordSetting, new ScreenEntry(ScreenGroup.PasswordSetting, R.string.icon_password_setting, ScreenEvent.ScreenEventType.Open0003));
    }

    /**
     * Section arrays list groups in the order written; they are public and not copied, so a caller
     * that writes into one changes it for every other reader.
     */
    public static ScreenGroup[] emptyScreens = {};
    public static ScreenGroup[] marketScreens = {
            ScreenGroup.Market,
            ScreenGroup.Watchlist,
            ScreenGroup.Bid,
            ScreenGroup.Ticker,
            ScreenGroup.Quote,
            ScreenGroup.Chart
    };
    public static ScreenGroup[] newsScreens = {
            ScreenGroup.News,
    };
    public static ScreenGroup[] orderScreens = {
           ScreenGroup.BuySell,
           ScreenGroup.OrderBook
    };
    public static ScreenGroup[] portfolioScreens = {
            ScreenGroup.Portfolio,
            ScreenGroup.DealSummary
    };
    public static ScreenGroup[] settingScreens = {
            ScreenGroup.Developer,
            ScreenGroup.EService,
            ScreenGroup.Setting,
            ScreenGroup.MyFavoriteSetting,
            ScreenGroup.WatchlistSetting,
    };

    public static boolean enabled = false;

    /**
     * Returns null only for a null group, since every group has an entry.
     */
    public static ScreenEntry getEntry(ScreenGroup sg) {
        // 根據頁面群組取得對照表的對應關係

        return entries.get(sg);
    }

    /**
     * Chooses by the entry's event: an event whose code is 1000 or more is dispatched with
     * screenFn as both receiver and source and no payload; otherwise Developer opens the developer
     * settings with 1 and null, and any other group shows the constructing toast. For Market the
     * event is Open2001, so it is dispatched when that event's code is at least 1000.
     */
    public static void openGroupScreen(ScreenFunction screenFn, ScreenGroup screen) {
        // 根據頁面群組開啟對應的頁面

        final ScreenEntry entry = entries.get(screen);
        // A null screen yields no entry and fails here with a NullPointerException; the Developer
        // check runs only after the event check fails.
        if (entry.action != null && entry.action.code >= 1000)
            screenFn.dispatchEvent(screenFn, entry.action, null);
        else if (screen == ScreenGroup.Developer)
            DeveloperSettingNavigator.openDeveloperSetting(screenFn.screen2.activity, 1, null);
        else
            ToastUtil.makeToast(screenFn.screen2.activity, R.string.constructing).show();
    }
}
