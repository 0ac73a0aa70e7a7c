/*
 * Registers every app screen with its request code, the screen class that shows it and, where it
 * has one, the event that opens it, plus parent categories for the start-up screens. Both tables
 * are built once by the two static initializers in order, and the public getters hand them out
 * without copying. findActionByCode works backwards from a numeric request code to an open event
 * by scanning the screen table, so its result is fixed only while each code has at most one screen
 * with a non-null event.
 */
package com.teltanor.etrade.th;

import com.teltanor.etrade.th.screen.AccountScreen;
import com.teltanor.etrade.th.screen.AlertScreen;
import com.teltanor.etrade.th.screen.ChartMenuScreen;
import com.teltanor.etrade.th.screen.ChartOptionsScreen;
import com.teltanor.etrade.th.screen.ChartSettingsScreen;
import com.teltanor.etrade.th.screen.CollapsibleFunctionScreen;
import com.teltanor.etrade.th.screen.CollapsiblePanelScreen;
import com.teltanor.etrade.th.screen.EmptyFrameScreen;
import com.teltanor.etrade.th.screen.IndicatorScreen;
import com.teltanor.etrade.th.screen.MarketSummaryAltScreen;
import com.teltanor.etrade.th.screen.MarketSummaryScreen;
import com.teltanor.etrade.th.screen.MoreMenuPageScreen;
import com.teltanor.etrade.th.screen.PlaceholderScreen;
import com.teltanor.etrade.th.screen.PlaceholderTwoScreen;
import com.teltanor.etrade.th.screen.QuoteDetailScreen;
import com.teltanor.etrade.th.screen.ReloadableScreen;
import com.teltanor.etrade.th.screen.ScreenWithBf;
import com.teltanor.etrade.th.screen.ScreenWithBn;
import com.teltanor.etrade.th.screen.ScreenWithBs;
import com.teltanor.etrade.th.screen.ScreenWithBv;
import com.teltanor.etrade.th.screen.ScreenWithCo;
import com.teltanor.etrade.th.screen.ScreenWithOnOff;
import com.teltanor.etrade.th.screen.SettingsScreen;
import com.teltanor.etrade.th.screen.SingleFunctionScreen;
import com.teltanor.etrade.th.screen.SingleFunctionScreenWithMode;
import com.teltanor.etrade.th.screen.SingleItemScreen;
import com.teltanor.etrade.th.screen.StockListAltScreen;
import com.teltanor.etrade.th.screen.StockListScreen;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenEight;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenEleven;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenFive;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenFour;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenNine;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenOne;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenSeven;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenSix;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenTen;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenThree;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenTwelve;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenTwo;
import com.teltanor.etrade.th.screen.TwoFunctionScreenOne;
import com.teltanor.etrade.th.screen.CommonWebPageScreen;
import com.teltanor.etrade.th.screen.WebViewScreen;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScreenRegistry2 {

    /**
     * One row of the screen table; the screen field repeats the map key it is stored under.
     */
    public static final class ScreenInfo {
        // 頁面參數物件資訊，用來描述各頁面的訊息

        public Screen screen;
        /**
         * Several screens share a code (2032, 5000 and 4), and start-up or utility screens use 0.
         */
        public int requestCode;
        public Class<?> screenClass;
        /**
         * Null for screens that have no open event; findActionByCode skips these.
         */
        public ScreenEvent.ScreenEventType action;

        public ScreenInfo(Screen s, int c, Class<?> cls, ScreenEvent.ScreenEventType a) {
            screen = s;
            requestCode = c;
            screenClass = cls;
            action = a;
        }
    }

    public enum Screen {
        // APP中的各頁面分類

        All,

        Update,
        Login,
        Preload,
        Icon,
        Icon2,

        S2001,
        S2003,
        S2000,
        S2031,
        S2032,
        S2032_Setting,
        S2033,
        S5000,
        S5000_Setting,
        S6001,
        S6104,

        S1000,
        S1050,

        S3000,
        S3001,

        S2032_5000,
        Search,
        MoreMain,
        S8000,

        S0001,
        S0002,
        S0003,
        S0004,
        S0004_EditStock,
        S0005,
        S0006,

        FullScreenDisplay,
        S1001,
        S1002,
        S1003,
        S8001,

        CommonWeb,
        S8002,
        S8003,
        S2088,
        S5101,
        S5102,
        S5103
    }

    /**
     * Holds every Screen except All, which appears only as a parent, so getScreenInfo(Screen.All)
     * returns null.
     */
    private static Map<Screen, ScreenInfo> screenMap = new HashMap<>();
    /**
     * Assigned in the second static block, which runs after the first; only Update, Login and
     * Preload get parents.
     */
    private static Map<Screen, List<Screen>> parentMap;

    static {
        // 產生所有頁面資訊的對應關係

        screenMap.put(Screen.Update, new ScreenInfo(Screen.Update, 0, EmptyFrameScreen.class, null));
        // Start-up and utility screens such as this carry code 0 and no event, so no code ever
        // resolves to them through findActionByCode.
        screenMap.put(Screen.Login, new ScreenInfo(Screen.Login, 0, PlaceholderScreen.class, null));
        screenMap.put(Screen.Preload, new ScreenInfo(Screen.Preload, 0, PlaceholderTwoScreen.class, null));

        screenMap.put(Screen.Icon, new ScreenInfo(Screen.Icon, 0, SingleItemScreen.class, null));
        screenMap.put(Screen.Icon2, new ScreenInfo(Screen.Icon2, 0, CollapsiblePanelScreen.class, null));

        // For these market screens the request code equals the digits of the Screen name and of
        // its Open event.
        screenMap.put(Screen.S2001, new ScreenInfo(Screen.S2001, 2001, TwoFunctionScreenOne.class, ScreenEvent.ScreenEventType.Open2001));
        screenMap.put(Screen.S2003, new ScreenInfo(Screen.S2003, 2003, ThreeFunctionScreenTen.class, ScreenEvent.ScreenEventType.Open2003));
        screenMap.put(Screen.S2000, new ScreenInfo(Screen.S2000, 2000, ThreeFunctionScreenNine.class, ScreenEvent.ScreenEventType.Open2000));
        screenMap.put(Screen.S2031, new ScreenInfo(Screen.S2031, 2031, ThreeFunctionScreenEleven.class, ScreenEvent.ScreenEventType.Open2031));
        // S2032 and S2032_Setting share code 2032 and both have a null event, so
        // findActionByCode(2032) returns null.
        screenMap.put(Screen.S2032, new ScreenInfo(Screen.S2032, 2032, ThreeFunctionScreenTwelve.class, null));
        screenMap.put(Screen.S2032_Setting, new ScreenInfo(Screen.S2032_Setting, 2032, ReloadableScreen.class, null));
        screenMap.put(Screen.S2033, new ScreenInfo(Screen.S2033, 2033, IndicatorScreen.class, ScreenEvent.ScreenEventType.Open2033));
        screenMap.put(Screen.S5000, new ScreenInfo(Screen.S5000, 5000, ScreenWithBs.class, null));
        screenMap.put(Screen.S5000_Setting, new ScreenInfo(Screen.S5000_Setting, 5000, ScreenWithBv.class, null));
        // Of the three screens with code 5000 only this one has an event, so
        // findActionByCode(5000) yields Open2032_5000 whatever the map's iteration order.
        screenMap.put(Screen.S2032_5000, new ScreenInfo(Screen.S2032_5000, 5000, CollapsibleFunctionScreen.class, ScreenEvent.ScreenEventType.Open2032_5000));
        screenMap.put(Screen.S6001, new ScreenInfo(Screen.S6001, 6001, StockListScreen.class, ScreenEvent.ScreenEventType.Open6001));
        screenMap.put(Screen.S6104, new ScreenInfo(Screen.S6104, 6104, StockListAltScreen.class, ScreenEvent.ScreenEventType.Open6104));
        // Buy Sell
        screenMap.put(Screen.S1000, new ScreenInfo(Screen.S1000, 1000, ThreeFunctionScreenFour.class, ScreenEvent.ScreenEventType.Open1000));
        screenMap.put(Screen.S1050, new ScreenInfo(Screen.S1050, 1050, ThreeFunctionScreenEight.class, ScreenEvent.ScreenEventType.Open1050));
        // Portfolio
        screenMap.put(Screen.S3000, new ScreenInfo(Screen.S3000, 3000, ScreenWithBf.class, ScreenEvent.ScreenEventType.Open3000));
        screenMap.put(Screen.S3001, new ScreenInfo(Screen.S3001, 3001, ScreenWithBn.class, ScreenEvent.ScreenEventType.Open3001));

        screenMap.put(Screen.Search, new ScreenInfo(Screen.Search, 0, AlertScreen.class, null));
        screenMap.put(Screen.MoreMain, new ScreenInfo(Screen.MoreMain, 0, MoreMenuPageScreen.class, null));
        screenMap.put(Screen.S8000, new ScreenInfo(Screen.S8000, 8000, ChartMenuScreen.class, ScreenEvent.ScreenEventType.Open8000));
        // Setting
        screenMap.put(Screen.S0001, new ScreenInfo(Screen.S0001, 1, AccountScreen.class, ScreenEvent.ScreenEventType.Open0001));
        screenMap.put(Screen.S0002, new ScreenInfo(Screen.S0002, 2, SettingsScreen.class, ScreenEvent.ScreenEventType.Open0002));
        screenMap.put(Screen.S0003, new ScreenInfo(Screen.S0003, 3, SingleFunctionScreen.class, ScreenEvent.ScreenEventType.Open0003));
        screenMap.put(Screen.S0004, new ScreenInfo(Screen.S0004, 4, ThreeFunctionScreenOne.class, ScreenEvent.ScreenEventType.Open0004));
        // Shares code 4 with S0004 but has no event, so code 4 maps to Open0004.
        screenMap.put(Screen.S0004_EditStock, new ScreenInfo(Screen.S0004_EditStock, 4, SingleFunctionScreenWithMode.class, null));
        screenMap.put(Screen.S0005, new ScreenInfo(Screen.S0005, 5, ThreeFunctionScreenTwo.class, ScreenEvent.ScreenEventType.Open0005));
        screenMap.put(Screen.S0006, new ScreenInfo(Screen.S0006, 6, ThreeFunctionScreenThree.class, ScreenEvent.ScreenEventType.Open0006));

        screenMap.put(Screen.FullScreenDisplay, new ScreenInfo(Screen.FullScreenDisplay, 0, WebViewScreen.class, null));
        // Buy Sell
        screenMap.put(Screen.S1001, new ScreenInfo(Screen.S1001, 1001, ThreeFunctionScreenFive.class, ScreenEvent.ScreenEventType.Open1001));
        screenMap.put(Screen.S1002, new ScreenInfo(Screen.S1002, 1002, ThreeFunctionScreenSix.class, ScreenEvent.ScreenEventType.Open1002));
        screenMap.put(Screen.S1003, new ScreenInfo(Screen.S1003, 1003, ThreeFunctionScreenSeven.class, ScreenEvent.ScreenEventType.Open1003));

        screenMap.put(Screen.S8001, new ScreenInfo(Screen.S8001, 8001, QuoteDetailScreen.class, ScreenEvent.ScreenEventType.Open8001));
        screenMap.put(Screen.CommonWeb, new ScreenInfo(Screen.CommonWeb, 0, CommonWebPageScreen.class, null));
        screenMap.put(Screen.S8002, new ScreenInfo(Screen.S8002, 8002, ChartOptionsScreen.class, ScreenEvent.ScreenEventType.Open8002));
        screenMap.put(Screen.S8003, new ScreenInfo(Screen.S8003, 8003, ChartSettingsScreen.class, ScreenEvent.ScreenEventType.Open8003));
        screenMap.put(Screen.S2088, new ScreenInfo(Screen.S2088, 2088, ScreenWithOnOff.class, ScreenEvent.ScreenEventType.Open2088));
        screenMap.put(Screen.S5101, new ScreenInfo(Screen.S5101, 5101, ScreenWithCo.class, ScreenEvent.ScreenEventType.Open5101));
        screenMap.put(Screen.S5102, new ScreenInfo(Screen.S5102, 5102, MarketSummaryScreen.class, ScreenEvent.ScreenEventType.Open5102));
        screenMap.put(Screen.S5103, new ScreenInfo(Screen.S5103, 5103, MarketSummaryAltScreen.class, ScreenEvent.ScreenEventType.Open5103));
    }

    static {
        // 產生頁面與其所屬分類的對應關係

        parentMap = new HashMap<>();
        // Each start-up screen lists All as its only parent; getParents returns null for every
        // other screen.
        parentMap.put(Screen.Update, Arrays.asList(Screen.All));
        parentMap.put(Screen.Login, Arrays.asList(Screen.All));
        parentMap.put(Screen.Preload, Arrays.asList(Screen.All));
    }

    /**
     * Returns null for All or a null screen.
     */
    public static ScreenInfo getScreenInfo(Screen screen) {
        // 根據傳入的頁面分類，取得該頁面資訊

        return screenMap.get(screen);
    }

    /**
     * Returns the stored list itself; Arrays.asList lists are fixed-size, so add or remove on it
     * throws.
     */
    public static List<Screen> getParents(Screen screen) {

        return parentMap.get(screen);
    }

    /**
     * Code 0 returns null at once; otherwise the result is the event of the one screen with this
     * code whose event is set.
     */
    public static ScreenEvent.ScreenEventType findActionByCode(int code) {
        // 根據傳入的頁面代碼，取得開啟該頁面的指令

        if (code == 0)
            return null;

        // Stays null when no screen with this code has an event, e.g. an unknown code such as
        // 9999.
        ScreenEvent.ScreenEventType action = null;
        // Linear scan over all entries; the first match with a non-null event wins. For code 1050
        // only S1050 matches, giving Open1050; for 0 the early return skips the scan, though every
        // code-0 entry has a null event anyway.
        for (ScreenInfo sInfo : screenMap.values())
            if (sInfo.requestCode == code && sInfo.action != null) {
                action = sInfo.action;
                // Stopping at the first hit relies on each code having at most one screen with an
                // event, which holds for all entries above.
                break;
            }

        return action;
    }
}
