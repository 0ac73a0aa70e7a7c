/*
 * Builds one host ScreenFunction on an S3000 ScreenWithBf, whose hideKeyboard override inflates
 * function_3000_main. Each test then hands hand-built positions to DerivativesPortfolioView or
 * EquityPage and reads back the formatted profit/loss texts. The derivatives test idles the main
 * looper before it reads, so any work posted there has already run. The equity test calls its
 * adapter's getView directly.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenEvent.ScreenEventType;
import com.teltanor.etrade.th.ScreenRegistry2;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.records.BatchCodec;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.screen.ScreenWithBf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/** Profit/loss of each position and of the whole list, from the positions and their prices. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioTest {
    private ScreenFunction host;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A dynamic proxy answers every ScreenCallback call with null, so the screen can be built
        // with no real host behind it.
        ScreenCallback callback = (ScreenCallback) Proxy.newProxyInstance(ScreenCallback.class.getClassLoader(),
                new Class<?>[] {ScreenCallback.class}, (proxy, method, args) -> null);
        ScreenWithBf screen = new ScreenWithBf(activity, callback, ScreenRegistry2.Screen.S3000, 3000, new FrameLayout(activity));
        // The page of S3000 that the components fill (layout_account, layout_content).
        host = new ScreenFunction(screen, new FrameLayout(activity)) {
            protected View hideKeyboard() {
                // The view is inflated unattached (false), so container only supplies layout
                // parameters.
                return LayoutInflater.from(screen.activity).inflate(R.layout.function_3000_main, container, false);
            }
            // These overrides do nothing, and consumeEvent returns false, so no screen event is
            // handled by this host.
            protected boolean consumeEvent(ScreenFunction sender, ScreenEventType msg, Object data) { return false; }
            protected void destroy() { }
            protected void getLayoutWidth() { }
            public void getFlags() { }
        };
    }

    /**
     * Every entry shares the code S50H24 and status 'N'. The test uses level '0' for the long side
     * and '1' for the short side.
     */
    private static BatchCodec.AccountEntry derivative(char level, long bid, int amount, int rank, long balance) {
        BatchCodec.AccountEntry e = new BatchCodec.AccountEntry();
        e.code = "S50H24";
        e.level = level;
        e.bid = bid;
        e.amount = amount;
        e.rank = rank;
        e.status = 'N';
        e.balance = balance;
        return e;
    }

    @Test
    public void derivativesTotalSumsEachPositionAgainstItsCost() {
        DerivativesPortfolioView view = new DerivativesPortfolioView(host);
        // long: cost 1,000.00, value 1,050.00 -> +50; short: cost 200.00, value 220.00 -> -20
        view.positions = Arrays.asList(derivative('0', 1000000, 2, 500, 105000), derivative('1', 2000000, 1, 100, 22000));
        // Runs everything queued on the main looper, so the views hold their texts before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView total = (TextView) host.notifyScreenChanged().findViewById(R.id.tv_total);
        assertEquals("30.00 (2.50)", total.getText().toString());
        // Passing null as the convert view makes the adapter build a fresh row for index 1, the
        // short position.
        View shortRow = view.adapter.getView(1, null, view.listView);
        assertEquals("-20.00 (-10.00)", ((TextView) shortRow.findViewById(R.id.tv_unrealized_pl)).getText().toString());
    }

    @Test
    public void equityRowShowsProfitFromCountPriceAndCost() {
        EquityPage page = new EquityPage(host);
        BatchCodec.PositionEntry p = new BatchCodec.PositionEntry();
        p.key = new FixedRecord('S', "A100000", '0', "");
        p.code = "PTT";
        p.count = 1000;
        p.quantity = 600;
        // Count 1000 at rank 1250 gives the 12,500.00 market value. Value 1200000 is the 12,000.00
        // cost, so 500 / 12,000 = 4.1666 %, shown as 4.17.
        p.rank = 1250;
        p.lot = 2;
        p.value = 1200000;
        p.note = "02";
        page.accountEvent = new DetailMessage.Entry();
        page.positions = Arrays.asList(p);

        // EquityAdapter is an inner class of EquityPage, so it is created against this page
        // instance.
        View row = page.new EquityAdapter().getView(0, null, page.list);
        // 1,000 x 12.50 = 12,500.00 against a cost of 12,000.00
        assertEquals("12,500.00", ((TextView) row.findViewById(R.id.tv_market_value)).getText().toString());
        assertEquals("500.00 (4.17)", ((TextView) row.findViewById(R.id.tv_unrealized_pl)).getText().toString());
    }
}
