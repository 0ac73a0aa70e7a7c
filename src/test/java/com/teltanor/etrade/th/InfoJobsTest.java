/*
 * Drives the logged-in app through its news, research, message box, web page and chart screens
 * against the local server's data file. Checks are made on the texts and views actually shown,
 * read through AppHarness's visibility-aware helpers. Each step waits for the screen it expects
 * before it acts. Every test starts from a fresh login, and tearDown stops the activity and
 * server.
 */
package com.teltanor.etrade.th;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltanor.component.chart.ChartSeries;
import com.teltanor.component.chart.KGIChart;
import com.teltanor.etrade.th.common.DropdownAdapter;
import com.teltanor.etrade.th.common.SessionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own harness and
     * server.
     */
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Joining with newlines lets contains() match a phrase inside any single view's text.
     */
    private static String text(View view) {
        List<String> texts = new ArrayList<>();
        AppHarness.texts(view, texts);
        return String.join("\n", texts);
    }

    private boolean showing(String text) {
        return text(app.activity.getWindow().getDecorView()).contains(text);
    }

    /** Clicks the shown row of the screen's list that holds the text. */
    private void clickRow(String text) {
        // Only rows currently laid out are searched; getPositionForView converts the row into its
        // position in the list, which performItemClick needs.
        ListView list = ((PullToRefreshListView) app.shown(R.id.list)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row).contains(text)) {
                list.performItemClick(row, list.getPositionForView(row), 0);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void newsListOpensDetail() throws Exception {
        app.login();
        app.shown(R.id.btn_info).performClick();
        app.waitFor("the news list", () -> showing("Bank shares steady ahead of rate decision"));
        clickRow("Bank shares steady ahead of rate decision");
        app.waitFor("the news text", () -> showing("Bank shares traded in a narrow range before the central bank's rate decision."));
        assertTrue(showing("KBANK/SCB"));
    }

    @Test
    public void researchListed() throws Exception {
        app.login();
        app.shown(R.id.btn_info).performClick();
        app.waitFor("the research tab", () -> app.shown(R.id.btn_research) != null);
        app.shown(R.id.btn_research).performClick();
        app.waitFor("the research list", () -> showing("PTT: results in line, keep Buy"));
    }

    @Test
    public void messageBoxMarksReadMessage() throws Exception {
        app.login();
        app.shown(R.id.btn_more).performClick();
        app.waitFor("the More page", () -> app.shown(R.id.btn_messagebox) != null);
        app.shown(R.id.btn_messagebox).performClick();
        app.waitFor("the messages", () -> showing("PTT interim dividend"));
        assertFalse(showing("Document request")); // another account's
        clickRow("PTT interim dividend");
        app.waitFor("the message text", () -> showing("the dividend will be paid to your bank account."));
        // "Read " must be absent on the first opening and appear only after returning and
        // reopening the message.
        assertFalse(showing("Read "));
        app.shown(R.id.iv_return).performClick();
        app.waitFor("the messages", () -> app.shown(R.id.list) != null);
        clickRow("PTT interim dividend");
        app.waitFor("the read note", () -> showing("Read "));
    }

    @Test
    public void webPagesLoadWithSession() throws Exception {
        app.login();
        String base = "http://127.0.0.1:" + app.server.getHttpPort() + "/AnywhereDoor/AnywhereDoor.aspx?Key=";
        String session = "&Login=1000001&Session=" + SessionState.getInstance().sessionKey + "&";
        // The 32-character check also shows the session key was set by login before it is built
        // into the expected query.
        assertEquals(32, SessionState.getInstance().sessionKey.length());
        app.shown(R.id.btn_more).performClick();
        app.waitFor("the More page", () -> app.shown(R.id.btn_e_service) != null);
        app.shown(R.id.btn_e_service).performClick();
        // E-Service from the More page, then Help and the block-trade calculator from the More popup
        int[] items = {0, R.string.more_help_info, R.string.more_block_trade_calculator};
        // Each key ends in "&" so that, for example, "3&" cannot match a longer key such as "30".
        String[] keys = {"3&", "8&", "8&"};
        View page = null;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != 0) {
                find(v -> v.getId() == R.id.btn_show_more_list).performClick();
                ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
                int row = 0;
                // Finds the popup row by its label text rather than by a fixed position, so
                // reordering the menu does not break the test.
                while (!((DropdownAdapter.DropdownItem) popup.getListView().getItemAtPosition(row)).text
                        .equals(app.activity.getString(items[i]))) {
                    row++;
                }
                popup.performItemClick(row);
            }
            // The previous page is copied into a final local for the lambda; the wait ends when a
            // different WebView is shown. On the first pass last is null, so any shown WebView
            // ends the wait.
            View last = page;
            app.waitFor("the web page", () -> find(v -> v.getId() == R.id.web) != last);
            page = find(v -> v.getId() == R.id.web);
            String url = shadowOf((WebView) page).getLastLoadedUrl();
            // The URL is the failure message, so a mismatch shows exactly what was loaded.
            assertTrue(url, url.startsWith(base + keys[i]) && url.contains(session));
        }
    }

    /** The first shown view in the activity's window that matches. */
    private View find(Predicate<View> match) {
        return find(app.activity.getWindow().getDecorView(), match);
    }

    private static View find(View view, Predicate<View> match) {
        // Returns this view if it is shown and matches, null if it is hidden (which skips its
        // subtree), and otherwise searches its children depth first in child order.
        if (!view.isShown() || match.test(view)) {
            return view.isShown() ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private KGIChart chart(int id) {
        return (KGIChart) find(v -> v.getId() == id);
    }

    private ChartSeries series(int chartId, String name) {
        // Returns null until the chart is shown, so it can be polled in waitFor.
        return chart(chartId) == null ? null : chart(chartId).getChartLine(name);
    }

    /** Opens the chart tab and picks the symbol through the stock name field. */
    private void openChart(String code) throws Exception {
        app.login();
        app.shown(R.id.btn_chart).performClick();
        app.waitFor("the chart", () -> app.shown(R.id.et_stkname) != null);
        AppHarness.pick(app.shown(R.id.et_stkname), code);
        app.waitFor("the daily bars", () -> series(R.id.chart_complete, "z1") != null);
    }

    /** Taps an entry of the chart's interval dialog. */
    private void intervalDialog(int id) {
        app.shown(R.id.ib_setting).performClick();
        // Both the interval entries and the settings button are on this dialog, which is the
        // latest one opened by the tap.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static double[] closes(ChartSeries series) {
        // Entries without values (empty slots) are skipped, and the last value of each entry is
        // taken as its close.
        return series.data.stream().filter(d -> d.values != null).mapToDouble(d -> d.values[d.values.length - 1]).toArray();
    }

    @Test
    public void chartShowsDailyAndMinuteBars() throws Exception {
        openChart("PTT");
        // the data file's three days of PTT, then today's bar
        double[] days = closes(series(R.id.chart_complete, "z1"));
        assertEquals(4, days.length);
        // Only the first three closes are fixed by the data file; today's bar depends on the live
        // quote.
        assertArrayEquals(new double[] {34.00, 34.25, 34.50}, Arrays.copyOf(days, 3), 0.001);
        intervalDialog(R.id.tv_intraday);
        app.waitFor("the minute bars", () -> series(R.id.chart1, "c1") != null);
        // one slot a minute over the data file's sessions 10:00-12:30 and 14:30-16:30, the break as one
        KGIChart chart = chart(R.id.chart1);
        // 10:00 to 12:30 inclusive is 151 minutes and 14:30 to 16:30 inclusive is 121, plus one
        // slot for the break, giving 273.
        assertEquals(151 + 1 + 121, chart.getChartItemList().size());
        assertEquals("10:00", chart.getChartItem(0).key);
        assertTrue(closes(series(R.id.chart1, "c1")).length > 0);
    }

    /** The day's total volume in the chart's quote strip ("Vol last/total"). */
    private long stripTotal() {
        String vol = ((TextView) app.shown(R.id.tv_vol)).getText().toString();
        // For "100/12,500" this returns 12500; text without a slash gives 0, which keeps the wait
        // below polling.
        return vol.contains("/") ? Long.parseLong(vol.substring(vol.indexOf('/') + 1).replace(",", "")) : 0;
    }

    @Test
    public void chartQuoteStripTotalGrowsWithATrade() throws Exception {
        openChart("PTT");
        app.waitFor("the quote strip", () -> stripTotal() > 0);
        long total = stripTotal();
        // Makes the server report a trade in PTT, which must push the strip total above the value
        // captured just before.
        app.server.trade(0, "PTT");
        app.waitFor("the total with the trade", () -> stripTotal() > total);
    }

    @Test
    public void minuteChartOfFutureShowsPriceDifference() throws Exception {
        openChart("S50H25");
        intervalDialog(R.id.tv_intraday);
        // the future against its index, SET50: "Show price difference" is on by default
        app.waitFor("the price difference", () -> series(R.id.chart3, "d1") != null && closes(series(R.id.chart3, "d1")).length > 0);
        assertTrue(chart(R.id.chart3).isShown());
    }

    @Test
    public void chartSettingsSavedAndApplied() throws Exception {
        openChart("PTT");
        // technical analysis: the first moving average of chart 1 from 5 to 7 days
        assertTrue(showing("SMA[5]"));
        intervalDialog(R.id.btn_setting);
        app.waitFor("the chart settings", () -> showing("5,10,20"));
        // The button is labelled with the current parameters, and tapping it opens their edit
        // dialog, where et1 is the first value.
        find(v -> v instanceof Button && ((Button) v).getText().toString().equals("5,10,20")).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.et1)).setText("7");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the new parameters", () -> showing("7,10,20"));
        app.shown(R.id.iv_return).performClick();
        app.waitFor("the chart with the new average", () -> showing("SMA[7]"));
        assertFalse(showing("SMA[5]"));
        // minute chart: volume drawn on the price chart instead of its own
        intervalDialog(R.id.tv_intraday);
        app.waitFor("the minute bars", () -> series(R.id.chart1, "c1") != null);
        // Before the setting changes, chart1 has no c2 series; toggling cb_separate_vol must add
        // it.
        assertNull(series(R.id.chart1, "c2"));
        intervalDialog(R.id.btn_setting);
        app.waitFor("the minute chart settings", () -> app.shown(R.id.cb_separate_vol) != null);
        app.shown(R.id.cb_separate_vol).performClick();
        app.shown(R.id.iv_return).performClick();
        app.waitFor("the volume on the price chart", () -> series(R.id.chart1, "c2") != null);
    }
}
