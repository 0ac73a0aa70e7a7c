/*
 * Seeds a saved column string, edits it through ColumnSettingScreen's list rows and freeze-count
 * field, then saves it with allFunctionsReady(). It checks the string written back to the
 * preferences and the static WatchlistColumns fields updated from it. Because those fields are
 * static, they are reset after each test.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2;
import com.teltanor.etrade.th.common.AppPreferences;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.WatchlistColumns;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenTwo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

/** Watchlist columns (0005): the chosen columns, in their order, are saved and read back by AppPreferences. */
@RunWith(RobolectricTestRunner.class)
public class ColumnSettingScreenTest {

    /**
     * The test overwrites these static fields; without the reset, its field order and freeze count
     * would leak into later tests.
     */
    @After
    public void restoreDefaults() {
        WatchlistColumns.currentFieldOrder = WatchlistColumns.DEFAULT_FIELD_ORDER;
        WatchlistColumns.DEFAULT_DIRECTION = 1;
    }

    @Test
    public void chosenColumnsAreSavedInOrderAndReadBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A proxy that answers every ScreenCallback call with null, enough to build the screen.
        ScreenCallback callback = (ScreenCallback) Proxy.newProxyInstance(ScreenCallback.class.getClassLoader(),
                new Class<?>[] {ScreenCallback.class}, (proxy, method, args) -> null);
        ThreeFunctionScreenTwo screen = new ThreeFunctionScreenTwo(activity, callback, ScreenRegistry2.Screen.S0005, 5, new FrameLayout(activity));
        SessionState.getInstance().accountNo = "A100000";
        SharedPreferences prefs = activity.getSharedPreferences(AppPreferences.getWatchlistPrefsName(), 0);
        // Saved order: change %, last (hidden), change; the code column is put first.
        prefs.edit().putString("Columns", "O8,X2,O4").commit();

        ColumnSettingScreen columns = new ColumnSettingScreen(screen, new FrameLayout(activity));
        View view = columns.notifyScreenChanged();
        ListView list = view.findViewById(R.id.list);
        // Row 0 is the fixed code column; row 2 is the hidden last price: show it, hide change %.
        ((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.cb)).performClick();
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.cb)).performClick();
        ((EditText) view.findViewById(R.id.et_freeze_count)).setText("2");
        // The edited state must be accepted by getOrientation() before allFunctionsReady() saves
        // it.
        assertTrue(columns.getOrientation());
        columns.allFunctionsReady();

        // O marks a shown column and X a hidden one. Code (1) leads, change % (8) is now hidden,
        // last (2) is shown, change (4) is kept, and columns missing from the saved string follow
        // hidden.
        assertTrue(prefs.getString("Columns", "").startsWith("O1,X8,O2,O4,X"));
        // Only the shown columns, in saved order, become the live field order.
        assertArrayEquals(new long[] {WatchlistColumns.CODE, WatchlistColumns.DEAL_PRICE, WatchlistColumns.CHANGE},
                WatchlistColumns.currentFieldOrder);
        // The freeze count of 2 typed above is what ends up in DEFAULT_DIRECTION.
        assertEquals(2, WatchlistColumns.DEFAULT_DIRECTION);
    }
}
