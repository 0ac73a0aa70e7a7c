/*
 * Defines the screen event codes, a request type that pairs an event with a payload, and a fixed
 * table from opener events to ScreenRegistry2.Screen values. The table is a static HashMap filled
 * once, by the static initializer, when the class loads. getAction is a plain lookup with no
 * fallback. Because ActionRequest compares only its action, two requests for the same event with
 * different payloads count as equal.
 */
package com.teltanor.etrade.th;

import java.util.HashMap;
import java.util.Map;

/**
 * Used only for its nested types and static members; no code here creates an instance.
 */
public final class ScreenEvent {

    /**
     * Codes fall into bands: 0 for none, 1 for near screen, 100s for stock events, 200s for
     * setting-change notices, and 1000 or more for screen openers. ScreenRegistry.openGroupScreen
     * depends on that 1000 threshold.
     */
    public enum ScreenEventType {
        // 執行動作指令

        NULL(0),

        /**
         * Each code is stored apart from the enum order, so reordering the constants keeps every
         * code but changes ordinal().
         */
        OpenNearScreen(1),

        OnStock(100),
        SaveStock(101),
        OnCategory(102),
        OnOrderStock(103),
        OnStock_DW(104),

        WatchlistSettingChanged(201),
        WatchlistCountChanged(202),
        OrderSettingChanged(203),
        SettingsChanged(204),
        TASettingChanged(205),
        MinTickSettingChanged(206),
        MyFavoriteGroupChanged(207),
        MyFavoriteStockChanged(208),
        NVDRSettingChanged(209),
        PinCodeLockChanged(210),
        DefaultAccountChanged(211),

        /**
         * Opener codes rise by one in declaration order from 1000. A new opener takes the next
         * unused code and also needs a put in the static block, or getAction returns null for it.
         */
        Update(1000),
        Login(1001),
        Preload(1002),
        Open2001(1003),
        Open2003(1004),
        Open2000(1005),
        Open2031(1006),
        Open2031_Weak(1007),
        Open2032(1008),
        Open2032_Weak(1009),
        Open2032_Setting(1010),
        Open2033(1011),
        Open5000(1012),
        Open5000_Weak(1013),
        Open5000_Setting(1014),
        Open2032_5000(1015),
        Open2032_5000_Weak(1016),
        Open6001(1017),
        Open6104(1018),
        Open1000(1019),
        Open1050(1020),
        Open3000(1021),
        Open3001(1022),
        OpenSearch(1023),
        Open0001(1024),
        Open0002(1025),
        Open0003(1026),
        Open0004(1027),
        Open0004_EditStock(1028),
        Open0005(1029),
        ShowOnFullScreen(1030),
        OpenTickerSummary(1031),
        Open6001_Content(1032),
        OpenMoreMain(1033),
        Open8000(1034),
        Open1001(1035),
        Open1002(1036),
        Open1003(1037),
        Open8001(1038),
        Open8001_Content(1039),
        /**
         * Code 1040 is unused, so the numbering jumps from 1039 to 1041.
         */
        OpenCommonWeb(1041),
        Open8002(1042),
        Open0006(1043),
        Open2088(1044),
        Open8003(1045),
        Open5101(1046),
        Open5102(1047),
        Open5103(1048);

        /**
         * Package-private, so only this package can read the code directly.
         */
        int code;

        /**
         * Only stores the code; an enum constructor runs once per constant when the enum class is
         * initialized.
         */
        ScreenEventType(int c) {
            code = c;
        }
    }

    /**
     * An action paired with its payload; equality looks only at the action.
     */
    public static final class ActionRequest {
        /**
         * Both fields are public and non-final. equals reads action on every call, so changing
         * action changes which objects the request matches.
         */
        public ScreenEventType action;
        /**
         * May be any object or null, since equals and hashCode never read it.
         */
        public Object payload;

        /**
         * Stores both arguments as given, with no null check on either.
         */
        public ActionRequest(ScreenEventType a, Object pl) {
            action = a;
            payload = pl;
        }

        /**
         * Equal to another request or to a bare ScreenEventType with the same action, whatever the payload.
         * The comparison is not symmetric, because ScreenEventType.equals never matches a request.
         */
        @Override
        public final boolean equals(Object obj) {
            // A null argument fails both instanceof tests and so returns false.
            if(obj instanceof ScreenEventType) {
                // Enum constants are singletons, so == is enough here.
                return (ScreenEventType)obj == action;
            } else if (obj instanceof ActionRequest) {
                // Two requests whose actions are both null also compare equal.
                return ((ActionRequest)obj).action == action;
            } else {
                return false;
            }
        }

        /**
         * A constant hash keeps equal objects in the same bucket; since equality ignores the
         * payload, any hash would have to ignore it as well.
         */
        @Override
        public final int hashCode() {
            // Every request lands in the same hash bucket, so a HashMap or HashSet of requests
            // compares them one by one with equals.
            return 0;
        }
    }

    /**
     * Several actions share one screen. The weak, setting-free and ticker-summary variants map to
     * the same Screen as their base action, for example Open2032, Open5000 and Open2032_5000_Weak
     * all map to S2032_5000.
     */
    private static Map<ScreenEventType, ScreenRegistry2.Screen> actionMap = new HashMap<>();

    static {
        // Each put runs once, at class load. Every key appears once, so no entry overwrites
        // another.
        actionMap.put(ScreenEventType.Update, ScreenRegistry2.Screen.Update);
        actionMap.put(ScreenEventType.Login, ScreenRegistry2.Screen.Login);
        actionMap.put(ScreenEventType.Preload, ScreenRegistry2.Screen.Preload);

        // Several keys share one value, so this table alone cannot map a Screen back to a single
        // action.
        actionMap.put(ScreenEventType.Open2001, ScreenRegistry2.Screen.S2001);
        actionMap.put(ScreenEventType.Open2003, ScreenRegistry2.Screen.S2003);
        // OpenTickerSummary shares S2003 with Open2003.
        actionMap.put(ScreenEventType.OpenTickerSummary, ScreenRegistry2.Screen.S2003);
        actionMap.put(ScreenEventType.Open2000, ScreenRegistry2.Screen.S2000);
        actionMap.put(ScreenEventType.Open2031, ScreenRegistry2.Screen.S2031);
        actionMap.put(ScreenEventType.Open2031_Weak, ScreenRegistry2.Screen.S2031);
        actionMap.put(ScreenEventType.Open2032, ScreenRegistry2.Screen.S2032_5000);
        actionMap.put(ScreenEventType.Open2032_Weak, ScreenRegistry2.Screen.S2032_5000);
        // The setting variants get screens of their own: Open2032_Setting goes to S2032_Setting
        // rather than S2032_5000, and Open5000_Setting goes to S5000_Setting.
        actionMap.put(ScreenEventType.Open2032_Setting, ScreenRegistry2.Screen.S2032_Setting);
        actionMap.put(ScreenEventType.Open2033, ScreenRegistry2.Screen.S2033);
        actionMap.put(ScreenEventType.Open5000, ScreenRegistry2.Screen.S2032_5000);
        actionMap.put(ScreenEventType.Open5000_Weak, ScreenRegistry2.Screen.S2032_5000);
        actionMap.put(ScreenEventType.Open5000_Setting, ScreenRegistry2.Screen.S5000_Setting);
        // Open2032_5000 itself has no entry, so getAction returns null for it, as it does for
        // every action below 1000 and for Open6001_Content and Open8001_Content.
        actionMap.put(ScreenEventType.Open2032_5000_Weak, ScreenRegistry2.Screen.S2032_5000);
        actionMap.put(ScreenEventType.Open6001, ScreenRegistry2.Screen.S6001);
        actionMap.put(ScreenEventType.Open6104, ScreenRegistry2.Screen.S6104);
        // OpenSearch maps to Search, one of the screens that is not named by a number.
        actionMap.put(ScreenEventType.OpenSearch, ScreenRegistry2.Screen.Search);

        // The number in an action's name need not match its code; for example, Open1000 has code
        // 1019.
        actionMap.put(ScreenEventType.Open1000, ScreenRegistry2.Screen.S1000);
        actionMap.put(ScreenEventType.Open1050, ScreenRegistry2.Screen.S1050);

        actionMap.put(ScreenEventType.Open3000, ScreenRegistry2.Screen.S3000);
        actionMap.put(ScreenEventType.Open3001, ScreenRegistry2.Screen.S3001);

        actionMap.put(ScreenEventType.OpenMoreMain, ScreenRegistry2.Screen.MoreMain);
        actionMap.put(ScreenEventType.Open8000, ScreenRegistry2.Screen.S8000);

        actionMap.put(ScreenEventType.Open0001, ScreenRegistry2.Screen.S0001);
        actionMap.put(ScreenEventType.Open0002, ScreenRegistry2.Screen.S0002);
        actionMap.put(ScreenEventType.Open0003, ScreenRegistry2.Screen.S0003);
        actionMap.put(ScreenEventType.Open0004, ScreenRegistry2.Screen.S0004);
        // Open0004_EditStock keeps a screen of its own, S0004_EditStock, apart from S0004.
        actionMap.put(ScreenEventType.Open0004_EditStock, ScreenRegistry2.Screen.S0004_EditStock);
        actionMap.put(ScreenEventType.Open0005, ScreenRegistry2.Screen.S0005);
        actionMap.put(ScreenEventType.Open0006, ScreenRegistry2.Screen.S0006);

        actionMap.put(ScreenEventType.ShowOnFullScreen, ScreenRegistry2.Screen.FullScreenDisplay);
        actionMap.put(ScreenEventType.Open1001, ScreenRegistry2.Screen.S1001);
        actionMap.put(ScreenEventType.Open1002, ScreenRegistry2.Screen.S1002);
        actionMap.put(ScreenEventType.Open1003, ScreenRegistry2.Screen.S1003);

        actionMap.put(ScreenEventType.Open8001, ScreenRegistry2.Screen.S8001);
        actionMap.put(ScreenEventType.OpenCommonWeb, ScreenRegistry2.Screen.CommonWeb);
        actionMap.put(ScreenEventType.Open8002, ScreenRegistry2.Screen.S8002);
        actionMap.put(ScreenEventType.Open8003, ScreenRegistry2.Screen.S8003);
        actionMap.put(ScreenEventType.Open2088, ScreenRegistry2.Screen.S2088);
        actionMap.put(ScreenEventType.Open5101, ScreenRegistry2.Screen.S5101);
        actionMap.put(ScreenEventType.Open5102, ScreenRegistry2.Screen.S5102);
        // The entries follow groups of screens rather than enum order, so finding a missing opener
        // means checking every enum constant against this block.
        actionMap.put(ScreenEventType.Open5103, ScreenRegistry2.Screen.S5103);
    }

    /**
     * Returns null for any action missing from the table; callers must handle that.
     */
    public static ScreenRegistry2.Screen getAction(ScreenEventType action) {
        // 根據傳入的指令，取得該指令對應的頁面分類

        return actionMap.get(action);
    }
}
