/*
 * Loads saved settings from SharedPreferences into static fields of AppConfig and
 * WatchlistColumns. Each load method returns true only when it changed the value held before, so a
 * caller can decide whether to refresh. Most file names are built from SessionState's current
 * accountNo plus a suffix, so the account number must be set before these calls or they read
 * another account's file. The fingerprint and locale settings come from the shared "Common" file
 * instead. The name getters are also used elsewhere, for the technical-analysis file read by
 * ChartSettings and the account file written by SearchHistory.
 */
package com.teltanor.etrade.th.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltanor.etrade.th.data.FixedRecord;

import java.util.ArrayList;
import java.util.List;

public final class AppPreferences {
    public static String getAccountPrefsName() {
        return SessionState.getInstance().accountNo + "_User";
    }

    /**
     * Compares the stored "DefaultAccount" with AppConfig.pendingOrder across four cases: both
     * present, both absent, the stored one removed, or the stored one newly present. True means
     * pendingOrder was replaced or cleared.
     */
    public static boolean loadDefaultAccount(Context context) {
        SharedPreferences accountPrefs = context.getSharedPreferences(getAccountPrefsName(), Context.MODE_PRIVATE);
        String defaultAccount = accountPrefs.getString("DefaultAccount", null);

        // 排除沒有預設帳號的情況
        if (AppConfig.pendingOrder != null && defaultAccount != null) {

            // 現有的等於設定好的
            String[] token = defaultAccount.split("-");
            // The stored value is split on "-" and needs at least three parts. The record takes
            // the first character of the first and third parts and the whole second part, so
            // "A-123-B" gives ('A', "123", 'B', "").
            FixedRecord defaultOrder = new FixedRecord(token[0].charAt(0), token[1], token[2].charAt(0), "");

            // Equality is decided by FixedRecord.equals, and an equal record leaves pendingOrder
            // untouched.
            if (AppConfig.pendingOrder.equals(defaultOrder)) {
                return false;
            } else {
                AppConfig.pendingOrder = defaultOrder;
                return true;
            }
        } else if (AppConfig.pendingOrder == null && defaultAccount == null) {
            // 原本沒有且沒有預設帳號
            return false;
        } else if (defaultAccount == null) {
            // 有東西但預設帳號為空
            // 表示將原本有的刪去了
            AppConfig.pendingOrder = null;
            return true;
        } else {
            String[] token = defaultAccount.split("-");
            AppConfig.pendingOrder = new FixedRecord(token[0].charAt(0), token[1], token[2].charAt(0), "");
            return true;
        }
    }

    public static String getOrderPrefsName() {
        return SessionState.getInstance().accountNo + "_Order";
    }

    /**
     * Reads three ints with defaults 1, 0 and 0 and writes each into AppConfig. The result is true
     * if any one of them differed, and every field is still updated after an earlier one has
     * changed.
     */
    public static boolean loadOrderSettings(Context context) {
        SharedPreferences orderPrefs = context.getSharedPreferences(getOrderPrefsName(), Context.MODE_PRIVATE);
        int displayMode = orderPrefs.getInt("Confirm", 1);
        boolean reloadRequired = false;
        if (AppConfig.displayMode != displayMode) {
            AppConfig.displayMode = displayMode;
            reloadRequired = true;
        }
        int depthLevel = orderPrefs.getInt("LastOrder_v2", 0);

        if (AppConfig.depthLevel != depthLevel) {
            AppConfig.depthLevel = depthLevel;
            reloadRequired = true;
        }
        int offset = orderPrefs.getInt("NVDR", 0);

        if (AppConfig.offsetIndex != offset) {
            AppConfig.offsetIndex = offset;
            reloadRequired = true;
        }
        return reloadRequired;
    }

    public static String getWatchlistPrefsName() {
        return SessionState.getInstance().accountNo + "_Watchlist";
    }

    /**
     * Reads "MsgNotifyToast" from the account file, default 1, and stores it in
     * AppConfig.defaultTab; the sound, vibrate and status-bar choices go to msgNotifySound,
     * msgNotifyVibrate and loadState.
     */
    public static boolean loadMsgNotifyToast(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(getAccountPrefsName(), Context.MODE_PRIVATE);
        int setting = prefs.getInt("MsgNotifyToast", 1);
        // The sound, vibrate and status-bar values are written on every call and do not count
        // toward the return value, which tracks only the toast setting.
        AppConfig.msgNotifySound = prefs.getInt("MsgNotifySound", 0);
        AppConfig.msgNotifyVibrate = prefs.getInt("MsgNotifyVibrate", 0);
        AppConfig.loadState = prefs.getInt("MsgNotifyStatusBar", 0);

        if (AppConfig.defaultTab != setting) {
            AppConfig.defaultTab = setting;
            return true;
        } else {
            return false;
        }
    }

    public static String getTechnicalAnalysisPrefsName() {
        return SessionState.getInstance().accountNo + "_TechnicalAnalysis";
    }

    /**
     * Reads "FingerprintLoginEnable" from the "Common" file, default 0, into
     * AppConfig.defaultSort. True means the held value changed.
     */
    public static boolean loadFingerprintEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Common", Context.MODE_PRIVATE);

        int setting = prefs.getInt("FingerprintLoginEnable", 0);
        if (AppConfig.defaultSort != setting) {
            AppConfig.defaultSort = setting;
            return true;
        } else {
            return false;
        }
    }

    public static String getTickerFlowPrefsName() {
        return SessionState.getInstance().accountNo + "_TickerFlow";
    }

    public static boolean loadLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Common", Context.MODE_PRIVATE);

        String languageCode = prefs.getString("Locale", "en");
        // When both codes are set, only a differing code counts as a change. When exactly one is
        // null, the read value is copied over and true is returned. When both are null, the result
        // is false.
        if (AppConfig.languageCode != null && languageCode != null) {
            if (!AppConfig.languageCode.equals(languageCode)) {
                AppConfig.languageCode = languageCode;
                return true;
            }
        } else if (AppConfig.languageCode != null || languageCode != null) {
            AppConfig.languageCode = languageCode;
            return true;
        }
        return false;
    }

    public static boolean loadWatchlistColumns(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(getWatchlistPrefsName(), Context.MODE_PRIVATE);
        boolean settingChanged = false;
        // 凍結欄位數
        int freezeCount = prefs.getInt("FreezeCount", 1);
        // "FreezeCount" defaults to 1 and is stored in WatchlistColumns.DEFAULT_DIRECTION.
        if (WatchlistColumns.DEFAULT_DIRECTION != freezeCount) {
            WatchlistColumns.DEFAULT_DIRECTION = freezeCount;
            settingChanged = true;
        }

        // 股票欄順序
        String columns = prefs.getString("Columns", null);
        List<Long> fidList = new ArrayList<>();
        if (columns != null) {
            // "Columns" is a comma-separated list. Only entries starting with "O" are kept, the
            // rest of each is parsed as a long, and unparsable entries are dropped, so
            // "O101,X5,O102,Oab" gives [101, 102].
            String[] fields = columns.split(",");
            for (int i = 0; i < fields.length; i++) {
                try {
                    if (fields[i].startsWith("O")) {
                        fidList.add(Long.parseLong(fields[i].substring(1)));
                    }
                } catch (Exception e) {
                    // ignore any error
                }
            }
        }

        // Removes each FLAG_FIELDS id from the parsed list. List.remove(Object) drops only the
        // first occurrence, and the Long.valueOf wrapping selects remove-by-value rather than
        // remove-by-index.
        for (int i = 0; i < WatchlistColumns.FLAG_FIELDS.length; i++) {
            if (fidList.contains(WatchlistColumns.FLAG_FIELDS[i])) {
                fidList.remove(Long.valueOf(WatchlistColumns.FLAG_FIELDS[i]));
            }
        }


        long[] newFieldIDOrder = null;
        // An empty result, including a missing key, falls back to DEFAULT_FIELD_ORDER; that array
        // object itself is assigned, not a copy of it.
        if (fidList.isEmpty()) {
            newFieldIDOrder = WatchlistColumns.DEFAULT_FIELD_ORDER;
        } else {
            newFieldIDOrder = new long[fidList.size()];
            for (int i = 0; i < newFieldIDOrder.length; i++) {
                newFieldIDOrder[i] = fidList.get(i);
            }
        }

        // Reports a change when the lengths differ or any position differs. currentFieldOrder is
        // replaced in every case.
        if (newFieldIDOrder.length == WatchlistColumns.currentFieldOrder.length) {
            for (int i = 0; i < newFieldIDOrder.length; i++) {
                if (newFieldIDOrder[i] != WatchlistColumns.currentFieldOrder[i]) {
                    settingChanged = true;
                    break;
                }
            }
        } else {
            settingChanged = true;
        }
        WatchlistColumns.currentFieldOrder = newFieldIDOrder;

        return settingChanged;
    }
}
