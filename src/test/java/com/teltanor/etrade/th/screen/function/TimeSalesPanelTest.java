/*
 * Builds a TimeSalesPanel on an S2031 ThreeFunctionScreenEleven host, feeds it a Holding whose
 * lots carry a time, a side byte and a volume, and reads the rows the panel adds to its view. The
 * expected rows show side byte 1 as "B" and byte 0 as "S". The newest lot comes first, and no more
 * than ten rows are kept.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltanor.core.time.TimeOfDay;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.ScreenRegistry2;
import com.teltanor.etrade.th.records.HoldingListParser;
import com.teltanor.etrade.th.screen.ThreeFunctionScreenEleven;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

/** The time and sales tab of the quote page lists the latest trades, newest first. */
@RunWith(RobolectricTestRunner.class)
public class TimeSalesPanelTest {
    private TimeSalesPanel panel;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenCallback callback = (ScreenCallback) Proxy.newProxyInstance(ScreenCallback.class.getClassLoader(),
                new Class<?>[] {ScreenCallback.class}, (proxy, method, args) -> null);
        ThreeFunctionScreenEleven screen = new ThreeFunctionScreenEleven(activity, callback, ScreenRegistry2.Screen.S2031, 2031, new FrameLayout(activity));
        ScreenFunction host = new ScreenFunction(screen, new FrameLayout(activity)) {
            // The host's page is an empty FrameLayout; the panel is given its own FrameLayout as
            // container below.
            protected View hideKeyboard() { return new FrameLayout(screen.activity); }
            protected boolean consumeEvent(ScreenFunction sender, ScreenEventType msg, Object data) { return false; }
            protected void destroy() { }
            protected void getLayoutWidth() { }
            public void getFlags() { }
        };
        panel = new TimeSalesPanel(host, new FrameLayout(activity));
    }

    /**
     * Fields are used as they stand: costValue holds the trade time 10:minute, side holds the side
     * byte, and marketValue holds the volume.
     */
    private static HoldingListParser.HoldingLot lot(int minute, byte side, long volume) {
        HoldingListParser.HoldingLot lot = new HoldingListParser.HoldingLot();
        lot.costValue = new TimeOfDay(10, minute);
        lot.side = side;
        lot.marketValue = volume;
        return lot;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void newestTradeComesFirstWithItsSide() {
        HoldingListParser.Holding holding = new HoldingListParser.Holding();
        // Lots are added oldest first, so the later 10:02 lot must be the one that shows at the
        // top.
        holding.lots.add(lot(1, (byte) 0, 100));
        holding.lots.add(lot(2, (byte) 1, 2500));
        panel.showLots(holding);

        View first = panel.view.getChildAt(0);
        assertEquals("10:02:00", text(first, R.id.tv_time));
        assertEquals("B", text(first, R.id.tv_side));
        // Volume 2500 is shown with a grouping comma.
        assertEquals("2,500", text(first, R.id.tv_vol));
        assertEquals("S", text(panel.view.getChildAt(1), R.id.tv_side));
    }

    @Test
    public void showsNoMoreThanTenTrades() {
        HoldingListParser.Holding holding = new HoldingListParser.Holding();
        // Twelve lots, from 10:00 to 10:11, all with side byte 4 and volume equal to their minute.
        for (int i = 0; i < 12; i++) {
            holding.lots.add(lot(i, (byte) 4, i));
        }
        panel.showLots(holding);

        // Only ten rows remain, and the top one is 10:11, the last lot added, so the cap still
        // keeps the latest trade first.
        assertEquals(10, panel.view.getChildCount());
        assertEquals("10:11:00", text(panel.view.getChildAt(0), R.id.tv_time));
    }
}
