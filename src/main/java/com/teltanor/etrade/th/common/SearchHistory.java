/*
 * Keeps the recent-search list in AppConfig.watchList, capped at AppConfig.pageSize with the
 * newest symbol last, and saves it to the account preferences file under "SearchRecord".
 */
package com.teltanor.etrade.th.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltanor.etrade.th.model.Symbol;

import java.util.ArrayList;
import java.util.List;

public final class SearchHistory {
    public static void addSearchRecord(Context context, Symbol symbol) {
        List<Symbol> records;

        records = new ArrayList<Symbol>();
        records.add(symbol);
        saveSearchRecords(context, records);
    }

    public static void saveSearchRecords(Context context, List<Symbol> symbols) {
        String symbolsInStr;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // 加入已有的搜尋結果
        if (symbols.size() >= AppConfig.pageSize) {
            // When the batch alone fills the cap, the list is replaced by the first pageSize
            // symbols. They are added in reverse, so the batch's first symbol ends up last.
            AppConfig.watchList.clear();
            for (int i = 0; i < AppConfig.pageSize; i++) {
                AppConfig.watchList.add(0, symbols.get(i));
            }
        } else {
            // Otherwise each symbol, from last to first, is moved or appended to the end after any
            // equal entry is removed, and the oldest entries are trimmed from the front. With
            // pageSize 3, [A, B, C] plus [D] gives [B, C, D].
            for (int i = symbols.size() - 1; i >= 0; i--) {
                Symbol s = symbols.get(i);
                int j = AppConfig.watchList.indexOf(s);
                if (0 <= j) {
                    AppConfig.watchList.remove(j);
                }
                AppConfig.watchList.add(s);
            }

            int n = AppConfig.watchList.size() - AppConfig.pageSize;
            for (int i = 0; i < n; i++) {
                AppConfig.watchList.remove(0);
            }
        }

        prefs = context.getSharedPreferences(AppPreferences.getAccountPrefsName(),
                Context.MODE_PRIVATE);

        symbolsInStr = null;
        // Stored as "type,text" pairs joined by ";", with the type written as an int. An empty
        // list removes the key, and commit writes synchronously.
        for (int i = 0, count = AppConfig.watchList.size(); i < count; i++) {
            Symbol symbol = AppConfig.watchList.get(i);
            if (i == 0) {
                symbolsInStr = (int) symbol.type + "," + symbol.text;
            } else {
                symbolsInStr += ";" + (int) symbol.type + "," + symbol.text;
            }
        }

        editor = prefs.edit();
        if (symbolsInStr != null) {
            editor.putString("SearchRecord", symbolsInStr);
        } else {
            editor.remove("SearchRecord");
        }
        editor.commit();
    }
}
