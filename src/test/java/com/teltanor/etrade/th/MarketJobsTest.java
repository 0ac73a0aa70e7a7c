/*
 * Drives the app's market screens and symbol search through Robolectric after a log-in, checking
 * what each screen shows against `app.server`. Each test starts from `app.login()` and ends with
 * `app.stop()`. Most steps poll through `waitFor`, which runs the main looper for 20 ms before
 * each check so that layouts and replies arrive. Views are looked up by id among shown views only,
 * because screens and pager pages kept attached reuse the same ids. `page()` picks the pager's
 * visible page, `rows()` reads a list's laid-out rows as lists of texts, and `app.server.trade`
 * pushes a trade so that live updates can be watched.
 */
package com.teltanor.etrade.th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltanor.component.KGIListView;
import com.teltanor.component.KGITabHost;
import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.etrade.th.component.StockAutoCompleteTextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The market screens (jobs 6 to 10) and the symbol search (job 28), logged in against the stand-in, on a phone's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class MarketJobsTest {
    /**
     * Symbols that a hot-deal name, a ticker row or a ranking row may show; the tests check
     * membership only, never order.
     */
    private static final List<String> STOCKS = Arrays.asList("PTT", "BANPU", "KBANK", "SCB", "CPALL", "ADVANC", "FORTH",
            "PTT13C2503A", "PTT13P2503A");

    /**
     * One harness per test; it holds the activity and the server, is logged in before each test
     * and stopped after it.
     */
    private final AppHarness app = new AppHarness();

    @Before
    public void logIn() throws Exception {
        app.login();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void marketShowsIndicesStatusHotDealsAndCharts() throws Exception {
        waitFor("the SET index", () -> !text(find(R.id.tv_main_index_deal_price)).isEmpty());
        assertEquals("SET", text(find(R.id.btn_main_index_name)));
        assertEquals("1,450.25", text(find(R.id.tv_pclose)));
        // The live index only has to lie within 100 of the previous close, since trades move it;
        // e.g. 1,452.10 passes because |1452.10 - 1450.25| = 1.85.
        assertTrue(Math.abs(number(text(find(R.id.tv_main_index_deal_price))) - 1450.25) < 100);
        // containsAll lets the index strip hold more labels, in any order.
        assertTrue(texts(find(R.id.layout_index)).containsAll(Arrays.asList("SET50", "SET100", "SETHD", "sSET", "SETCLMV", "MAI")));

        ((ViewPager) find(R.id.viewpager)).setCurrentItem(1, false);
        // Waiting on the fifth name before reading all five.
        waitFor("the hot deals", () -> !text(find(R.id.tv_name5)).isEmpty());
        for (int id : new int[] {R.id.tv_name1, R.id.tv_name2, R.id.tv_name3, R.id.tv_name4, R.id.tv_name5}) {
            assertTrue(STOCKS.contains(text(find(id))));
        }
        KGIChart industry = (KGIChart) find(R.id.chart_industry);
        // The industry chart must hold exactly four labels; their keys are then collected in chart
        // order, so the comparison below also checks order.
        waitFor("the industry chart", () -> industry.getChartItemList().size() == 4);
        List<String> sectors = new ArrayList<>();
        for (ChartLabel label : industry.getChartItemList()) {
            sectors.add(label.key);
        }
        assertEquals(Arrays.asList("Energy", "Banking", "Commerce", "Technology"), sectors);
        KGIChart updown = (KGIChart) find(R.id.chart_updown);
        waitFor("the up/down chart", () -> {
            // Before the data arrives, getChartLine("up") may be null, so an empty list is walked
            // and the poll goes on; it ends once any point's first value is positive.
            for (ChartData point : updown.getChartLine("up") == null ? new ArrayList<ChartData>() : updown.getChartLine("up").data) {
                if (point.values != null && point.values[0] > 0) {
                    return true;
                }
            }
            return false;
        });

        ((KGITabHost) find(R.id.tabhost)).getChildAt(1).performClick();
        // The status tab lays out market name and state in pairs, and the whole list is compared
        // in exact order.
        waitFor("the market status", () -> texts(find(R.id.layout_tab_content)).contains("Index futures"));
        assertEquals(Arrays.asList("SET", "Open", "Index futures", "Open", "Currency", "Open", "Single stock", "Open"),
                texts(find(R.id.layout_tab_content)));

        ViewPager pager = (ViewPager) find(R.id.viewpager);
        pager.setCurrentItem(2, false);
        // Lookups are limited to the visible page because the other pager pages stay attached with
        // the same ids.
        waitFor("the Industry filter", () -> find(page(pager), R.id.rdo_industry) != null);
        find(page(pager), R.id.rdo_industry).performClick();
        List<String> industries = Arrays.asList("Resources", "Financials", "Services", "Tech");
        // A row with more than five texts and a non-empty second cell maps to its first text; any
        // other row maps to "". The list therefore matches only when exactly the four industries
        // are laid out, each with data; one row still loading turns into "" and the poll goes on.
        waitFor("the industries", () -> find(page(pager), R.id.list) != null && rows((KGIListView<?>) find(page(pager), R.id.list)).stream()
                .map(row -> row.size() > 5 && !row.get(1).isEmpty() ? row.get(0) : "").collect(Collectors.toList()).equals(industries));
        // a row of that list tapped while the Sector filter's list is on its way
        find(page(pager), R.id.rdo_sector).performClick();
        // No assertion follows; the test only needs the tap on the old list to pass without an
        // exception.
        tap(((KGIListView<?>) find(page(pager), R.id.list)).getListView().getChildAt(1));
    }

    @Test
    public void watchlistShowsHoldingsWithLiveQuotes() throws Exception {
        find(R.id.btn_watchlist).performClick();
        // waitForRows counts rows with more than seven texts, so each of the three already carries
        // its quote cells.
        KGIListView<?> list = waitForRows(3);
        assertEquals(Arrays.asList("Portfolio"), texts(find(R.id.switcher)));
        List<List<String>> rows = rows(list);
        // The first three rows must be PTT, KBANK and S50H25, in that order.
        assertEquals(Arrays.asList("PTT", "KBANK", "S50H25"), Arrays.asList(rows.get(0).get(0), rows.get(1).get(0), rows.get(2).get(0)));
        // The company name is the second-to-last text of a row.
        assertEquals("Kasikornbank", rows.get(1).get(rows.get(1).size() - 2));

        // Cell 7 of PTT's row is read as its price; after one server trade it must change and then
        // be larger than before.
        String before = rows.get(0).get(7);
        app.server.trade(0, "PTT");
        waitFor("the PTT trade", () -> !rows(list).get(0).get(7).equals(before));
        assertTrue(number(rows(list).get(0).get(7)) > number(before));
    }

    @Test
    public void bidOfferBoardShowsTwoSymbolsWithBestFive() throws Exception {
        find(R.id.btn_bid).performClick();
        View block1 = waitForView(R.id.layout_block1);
        View block2 = find(R.id.layout_block2);
        // The first wait only saw block 1 appear; this also waits for block 2's bid and both
        // ceilings before values are read.
        waitFor("the best five and the limits", () -> !text(find(block2, R.id.tv_bid_price)).isEmpty()
                && !text(find(block1, R.id.tv_ceil)).isEmpty() && !text(find(block2, R.id.tv_ceil)).isEmpty());
        assertEquals("PTT", text(find(block1, R.id.et_symbol)));
        assertEquals("44.75", text(find(block1, R.id.tv_ceil)));
        assertEquals("24.20", text(find(block1, R.id.tv_floor)));
        assertEquals("KBANK", text(find(block2, R.id.et_symbol)));
        assertEquals("185.00", text(find(block2, R.id.tv_ceil)));
        for (View block : new View[] {block1, block2}) {
            // Starting at MAX_VALUE and 0 lets the first row pass; each later row needs a lower
            // bid, a higher ask and a bid below its own ask, e.g. bids 33.25, 33.00 against asks
            // 33.50, 33.75.
            double bid = Double.MAX_VALUE;
            double ask = 0;
            for (int id : new int[] {R.id.layout_data1, R.id.layout_data2, R.id.layout_data3, R.id.layout_data4, R.id.layout_data5}) {
                double rowBid = number(text(find(find(block, id), R.id.tv_bid_price)));
                double rowAsk = number(text(find(find(block, id), R.id.tv_ask_price)));
                assertTrue(rowBid < bid && rowAsk > ask && rowBid < rowAsk);
                bid = rowBid;
                ask = rowAsk;
            }
        }

        find(R.id.btn_next).performClick();
        // The next page moves S50H25 into the first block.
        waitFor("the second page", () -> text(find(find(R.id.layout_block1), R.id.et_symbol)).equals("S50H25"));
    }

    @Test
    public void bidOfferBoardUpdatesAgainAfterAnotherScreen() throws Exception {
        find(R.id.btn_bid).performClick();
        waitFor("the board", () -> find(R.id.layout_block1) != null && !text(find(find(R.id.layout_block1), R.id.tv_dealprice)).isEmpty());
        // Opening the ticker and pressing back returns to the board; this checks that its updates
        // resume afterwards.
        find(R.id.btn_ticker).performClick();
        waitForView(R.id.layout_set);
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        View block1 = waitForView(R.id.layout_block1);
        waitFor("PTT's price", () -> !text(find(block1, R.id.tv_dealprice)).isEmpty());
        String before = text(find(block1, R.id.tv_dealprice));
        // a trade moves the price a tick up, a tick down or not at all
        waitFor("PTT's new price", () -> {
            // Each poll pushes one more PTT trade until the shown price differs.
            app.server.trade(0, "PTT");
            return !text(find(block1, R.id.tv_dealprice)).equals(before);
        });
    }

    @Test
    public void tickerShowsTradesAndRankingByVolume() throws Exception {
        find(R.id.btn_ticker).performClick();
        // The threshold counts texts under layout_set, not rows.
        waitFor("the trades", () -> texts(find(R.id.layout_set)).size() >= 10);
        ViewGroup trades = (ViewGroup) find(R.id.layout_set);
        for (int i = 0; i < trades.getChildCount(); i++) {
            List<String> row = texts(trades.getChildAt(i));
            // Empty rows are allowed; any other row starts with a known symbol followed by side B
            // or S.
            assertTrue(row.isEmpty() || STOCKS.contains(row.get(0)) && (row.get(1).equals("B") || row.get(1).equals("S")));
        }

        ViewPager pager = (ViewPager) find(R.id.viewpager);
        pager.setCurrentItem(1, false);
        waitFor("the ranking", () -> {
            KGIListView<?> list = (KGIListView<?>) find(page(pager), R.id.list);
            // More than two texts means the row has its figures, not just its label.
            return list != null && rows(list).size() >= 5 && rows(list).get(0).size() > 2;
        });
        assertTrue(texts(page(pager)).contains("Most volume"));
        long previous = Long.MAX_VALUE;
        for (List<String> row : rows((KGIListView<?>) find(page(pager), R.id.list))) {
            // A row whose first text is "B" has every column shifted right by one, so the name and
            // the deals/volume cell move from 0 and 1 to 1 and 2.
            String name = row.get(row.get(0).equals("B") ? 1 : 0);
            String dealsAndVolume = row.get(row.get(0).equals("B") ? 2 : 1);
            // The volume is what follows '/' in the deals/volume cell, with commas dropped; e.g.
            // "12/1,500" gives 1500. Starting from Long.MAX_VALUE, each row's volume must not
            // exceed the row above.
            long volume = (long) number(dealsAndVolume.substring(dealsAndVolume.indexOf('/') + 1));
            assertTrue(STOCKS.contains(name));
            assertTrue(volume <= previous);
            previous = volume;
        }
    }

    @Test
    public void tickerFilterShowsOnlyTheGroupsTrades() throws Exception {
        find(R.id.btn_ticker).performClick();
        waitFor("the trades", () -> texts(find(R.id.layout_set)).size() >= 10);
        Spinner filter = (Spinner) find(R.id.sp_favorite);
        for (int i = 0; i < filter.getCount(); i++) {
            // The group is chosen by label, not position; if several items matched, the last one
            // would stay selected.
            if (filter.getItemAtPosition(i).toString().equals("My list")) {
                filter.setSelection(i);
            }
        }
        List<String> myList = Arrays.asList("PTT", "KBANK", "CPALL");
        // allMatch is also true on an empty ticker, so this wait can end before any filtered row;
        // the PTT wait below makes sure one has arrived.
        waitFor("the filter", () -> tickerSymbols().stream().allMatch(myList::contains));
        // A BANPU trade is sent first; it is outside the group, so only PTT may appear.
        app.server.trade(0, "BANPU");
        app.server.trade(0, "PTT");
        waitFor("PTT's trade", () -> tickerSymbols().contains("PTT"));
        assertTrue(myList.containsAll(tickerSymbols()));
    }

    /** The symbols of the ticker's SET rows. */
    private List<String> tickerSymbols() {
        List<String> symbols = new ArrayList<>();
        ViewGroup trades = (ViewGroup) find(R.id.layout_set);
        for (int i = 0; i < trades.getChildCount(); i++) {
            List<String> row = texts(trades.getChildAt(i));
            // Rows without text are skipped, so the list holds one symbol per filled row.
            if (!row.isEmpty()) {
                symbols.add(row.get(0));
            }
        }
        return symbols;
    }

    @Test
    public void quoteShowsDetailPagesAndFullScreenChart() throws Exception {
        find(R.id.btn_watchlist).performClick();
        KGIListView<?> list = waitForRows(3);
        for (int i = 0; i < list.getListView().getChildCount(); i++) {
            // Selects the row whose first text is KBANK, so the quote button opens KBANK.
            if (texts(list.getListView().getChildAt(i)).indexOf("KBANK") == 0) {
                tap(list.getListView().getChildAt(i));
            }
        }
        find(R.id.btn_quote).performClick();
        waitForQuote("KBANK", "Kasikornbank");
        assertTrue(texts(find(R.id.best5tick)).containsAll(Arrays.asList("Bid", "Ask")));
        ViewPager pager = (ViewPager) find(R.id.viewpager);

        pager.setCurrentItem(1, false);
        // Time and sales shows at least one HH:MM:SS time.
        waitFor("the time and sales", () -> texts(page(pager)).stream().anyMatch(s -> s.matches("\\d\\d:\\d\\d:\\d\\d")));
        pager.setCurrentItem(2, false);
        waitFor("the trade by price", () -> !text(find(page(pager), R.id.tv_value)).isEmpty());
        pager.setCurrentItem(3, false);
        waitFor("the daily history", () -> texts(page(pager)).containsAll(Arrays.asList("142.50", "143.00", "141.50", "142.60")));
        pager.setCurrentItem(4, false);
        // Weighted-close pivots of the day before (high 143.50, low 141.50, close 142.50): R2, R1, P, S1, S2
        waitFor("the pivots", () -> texts(page(pager)).contains("Weighted close"));
        List<String> pivots = texts(page(pager));
        // With P = (H + L + 2C) / 4 = (143.50 + 141.50 + 285.00) / 4 = 142.50, R1 = 2P - L =
        // 143.50, S1 = 2P - H = 141.50, R2 = P + (H - L) = 144.50 and S2 = P - (H - L) = 140.50.
        // They are read as the five texts after the last "Weighted close".
        assertEquals(Arrays.asList("144.50", "143.50", "142.50", "141.50", "140.50"),
                pivots.subList(pivots.lastIndexOf("Weighted close") + 1, pivots.lastIndexOf("Weighted close") + 6));

        pager.setCurrentItem(2, false);
        waitFor("the trade by price", () -> find(page(pager), R.id.btn_addinfo_open) != null);
        find(page(pager), R.id.btn_addinfo_open).performClick();
        View chart = find(page(pager), R.id.chart1);
        assertNotNull(chart);
        long time = SystemClock.uptimeMillis();
        // Two taps at (50, 50), 100 ms apart and each 30 ms long, make a double tap on the chart.
        for (int tap = 0; tap < 2; tap++) {
            chart.dispatchTouchEvent(MotionEvent.obtain(time + tap * 100, time + tap * 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
            chart.dispatchTouchEvent(MotionEvent.obtain(time + tap * 100, time + tap * 100 + 30, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        // Full screen means the pager is gone and chart1 is taller than half the window.
        waitFor("the full-screen chart", () -> find(R.id.viewpager) == null && find(R.id.chart1) != null
                && find(R.id.chart1).getHeight() > app.activity.getWindow().getDecorView().getHeight() / 2);
    }

    @Test
    public void symbolSearchPicksByCodePrefix() throws Exception {
        find(R.id.btn_quote).performClick();
        waitForView(R.id.et_stkname).performClick();
        StockAutoCompleteTextView input = ShadowDialog.getLatestDialog().findViewById(R.id.et_stkname);
        // "KB" must match KBANK alone among the server's symbols.
        input.setText("KB");
        waitFor("the matches", () -> input.isPopupShowing() && input.getAdapter().getCount() > 0);
        assertEquals(1, input.getAdapter().getCount());
        assertEquals("KBANK", input.getAdapter().getItem(0).toString());
        input.setListSelection(0);
        // Completing the selection should pick KBANK and close the search dialog, as checked after
        // the quote loads.
        input.performCompletion();
        waitForQuote("KBANK", "Kasikornbank");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Lets the clock run (so that lists are laid out) until the condition holds. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        app.waitFor(what, () -> {
            // 20 ms of looper time per poll also advances the clock, so delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Waits until the quote screen shows the symbol, its name and its best five. */
    private void waitForQuote(String code, String name) throws InterruptedException {
        waitFor(code + "'s quote", () -> {
            // The quote block is taken as the grandparent of the symbol field, so its name and
            // best five are read from that block only.
            View quote = find(R.id.et_stkname) == null ? null : (View) find(R.id.et_stkname).getParent().getParent();
            return quote != null && text(find(quote, R.id.et_stkname)).equals(code) && text(find(quote, R.id.tv_symbol)).equals(name)
                    && !text(find(quote, R.id.tv_bid_price)).isEmpty();
        });
    }

    private View waitForView(int id) throws InterruptedException {
        waitFor("view " + id, () -> find(id) != null);
        return find(id);
    }

    /** Waits until the shown list has at least this many rows. */
    private KGIListView<?> waitForRows(int count) throws InterruptedException {
        // a row holds its symbol first and its quote's cells once the quote has arrived
        waitFor(count + " rows", () -> find(R.id.list) instanceof KGIListView
                && rows((KGIListView<?>) find(R.id.list)).stream().filter(row -> row.size() > 7).count() >= count);
        // Read again after the wait, since the condition does not keep the list.
        return (KGIListView<?>) find(R.id.list);
    }

    /** The texts of each laid-out row with texts. */
    private static List<List<String>> rows(KGIListView<?> list) {
        // Only laid-out children are walked, so rows scrolled out of view are not returned.
        ListView view = list.getListView();
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            List<String> row = texts(view.getChildAt(i));
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    private View find(int id) {
        return find(app.activity.getWindow().getDecorView(), id);
    }

    /** The first shown view with this id under the view, in layout order. */
    private static View find(View view, int id) {
        // A hidden view and its whole subtree are skipped, so a background screen with the same
        // ids never matches.
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page the pager shows (its other pages stay attached beside it). */
    private static View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The visible page is the child whose left edge equals the pager's scroll x; during a
            // partial scroll none matches and null comes back.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View view) {
        // Null gives "" so that poll conditions can read views that do not exist yet.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view != null) {
            AppHarness.texts(view, texts);
        }
        return texts;
    }

    private static double number(String text) {
        // Thousands separators are dropped first; e.g. "1,450.25" gives 1450.25.
        return Double.parseDouble(text.replace(",", ""));
    }

    /** A finger's tap in the middle of the view. */
    private static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Down and up 50 ms apart at the centre, delivered straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
