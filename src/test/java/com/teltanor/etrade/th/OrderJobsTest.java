package com.teltanor.etrade.th;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15-19: orders, the order book and conditional orders, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OrderJobsTest {
    private final AppHarness app = new AppHarness();

    @After
    public void tearDown() {
        app.stop();
    }

    /** Job 15: a buy at the ceiling crosses the last price, so the stand-in fills it: matched in the book, with its deal. */
    @Test
    public void placeOrder() throws Exception {
        app.login();
        placeOrder("44.75");
        openBook();
        app.waitFor("the matched order in the book", () -> row("PTT") != null && texts(row("PTT")).contains("M"));
        touch(row("PTT"));
        app.waitFor("its detail", () -> texts(bookView(R.id.layout_tab_content)).contains("Order matched"));
        click("Deals");
        app.waitFor("its deal", () -> texts(bookView(R.id.layout_tab_content)).stream().anyMatch(t -> t.contains("100 @ ")));
    }

    /** Job 16: an open order listed with its detail and history, changed, then cancelled through the PIN gate. */
    @Test
    public void orderBook() throws Exception {
        app.login();
        placeOrder("25.00");
        openBook();
        app.waitFor("the open order in the book", () -> row("PTT") != null && texts(row("PTT")).contains("O"));
        touch(row("PTT"));
        app.waitFor("its detail", () -> texts(bookView(R.id.layout_tab_content)).containsAll(List.of("100001", "Order placed", "25.00")));
        click("History");
        app.waitFor("its history", () -> texts(bookView(R.id.layout_tab_content)).stream().anyMatch(t -> t.contains("Confirm")));

        ((FrameLayout) find(row("PTT"), v -> v instanceof FrameLayout)).getChildAt(2).performClick();
        app.waitFor("the change dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) change.findViewById(R.id.et_price)).setText("25.50");
        ((EditText) change.findViewById(R.id.et_pincode)).setText("1234");
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the changed price", () -> texts(row("PTT")).contains("25.50"));

        touch(row("PTT"));
        bookView(R.id.ib_cancel).performClick();
        app.waitFor("the cancel dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_pincode)).setText("1234");
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the cancelled order", () -> texts(row("PTT")).contains("C"));
    }

    /** Job 17: a condition (PTT's last at or above 44.00) with its order, placed from More; it is listed on 1002. */
    @Test
    public void placeCondition() throws Exception {
        app.login();
        placeCondition("44.00");
        app.waitFor("the condition listed", () -> row("Last ≧ 44.00") != null
                && texts(row("Last ≧ 44.00")).contains(app.activity.getString(R.string.monitor_orderlist_status_active)));
    }

    /** Job 18: the listed condition cancelled through the PIN gate. */
    @Test
    public void cancelCondition() throws Exception {
        app.login();
        placeCondition("44.00");
        app.waitFor("the condition listed", () -> row("Last ≧ 44.00") != null);
        row("Last ≧ 44.00").findViewById(R.id.cb).performClick();
        shown(R.id.ib_cancel).performClick();
        app.waitFor("the cancel dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_pincode)).setText("1234");
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the condition cancelled", () -> texts(row("Last ≧ 44.00"))
                .contains(app.activity.getString(R.string.monitor_orderlist_status_cancel)));
    }

    /** Job 19: a condition already met (PTT's last at or above its floor) triggers its order, which the trigger log shows. */
    @Test
    public void triggerLog() throws Exception {
        app.login();
        placeCondition("24.20");
        app.waitFor("the condition triggered", () -> row("Last ≧ 24.20") != null
                && !texts(row("Last ≧ 24.20")).contains(app.activity.getString(R.string.monitor_orderlist_status_active)));
        shown(R.id.btn_trigger_log).performClick();
        app.waitFor("the trigger logged", () -> texts(shown(R.id.list)).containsAll(List.of("Last ≧ 24.20", "Order 100001 placed")));
    }

    /** Opens More, then the conditional order screen, and places: when PTT's last is at least the value, buy 100 PTT at 25.00. */
    private void placeCondition(String value) throws Exception {
        app.shown(R.id.btn_more).performClick();
        app.waitFor("the More page", () -> app.shown(R.id.btn_monitor) != null);
        app.shown(R.id.btn_monitor).performClick();
        app.waitFor("the conditional order form", () -> app.shown(R.id.et_monitor_symbol) != null);
        pick(app.shown(R.id.et_monitor_symbol), "PTT");
        app.waitFor("the watched quote", () -> ((TextView) app.shown(R.id.et_value)).getText().length() > 0);
        ((EditText) app.shown(R.id.et_value)).setText(value);
        app.shown(R.id.et_monitor_date).performClick();
        View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(picker, v -> v instanceof TextView && v.getTag() instanceof java.util.Date).performClick();
        pick(app.shown(R.id.et_symbol), "PTT");
        app.waitFor("the quote", () -> ((TextView) app.shown(R.id.tv_quote)).getText().toString().startsWith("24.20 - 44.75"));
        ((EditText) app.shown(R.id.et_price)).setText("25.00");
        ((EditText) app.shown(R.id.et_vol)).setText("100");
        ((EditText) app.shown(R.id.et_pincode)).setText("1234");
        app.shown(R.id.btn_submit).performClick();
        for (int i = 0; i < 2; i++) {
            app.waitFor("a confirm dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
            AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        app.waitFor("the result", () -> ShadowToast.showedToast(app.activity.getString(R.string.monitor_condition_send_success)));
    }

    /** Picks the symbol in the stock pick dialog the field opens. */
    private static void pick(View field, String symbol) {
        field.performClick();
        AppHarness.pick(ShadowAlertDialog.getLatestAlertDialog(), symbol);
    }

    /** Opens Buy/Sell from the bottom bar and buys 100 PTT at the price with PIN 1234. */
    private void placeOrder(String price) throws Exception {
        app.shown(R.id.btn_order).performClick();
        app.waitFor("the order form", () -> app.shown(R.id.et_symbol) != null);
        pick(app.shown(R.id.et_symbol), "PTT");
        app.waitFor("the quote", () -> ((TextView) app.shown(R.id.tv_quote)).getText().toString().startsWith("24.20 - 44.75"));
        ((EditText) app.shown(R.id.et_price)).setText(price);
        ((EditText) app.shown(R.id.et_vol)).setText("100");
        ((EditText) app.shown(R.id.et_pincode)).setText("1234");
        app.shown(R.id.btn_submit).performClick();
        app.waitFor("the confirm dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the result", () -> ShadowToast.showedToast(app.activity.getString(R.string.buysell_order_send_success)));
    }

    private void openBook() throws Exception {
        app.shown(R.id.btn_orderbook).performClick();
        app.waitFor("the order book", () -> app.shown(R.id.ib_cancel) != null);
    }

    /** The view with this id in the order book. */
    private View bookView(int id) {
        return ((View) shown(R.id.list).getParent()).findViewById(id);
    }

    /** The shown view with this id (the app's hidden screens hold views with the same ids). */
    private View shown(int id) {
        return find(app.activity.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
    }

    /** The shown list's row (order book, conditional orders) showing the text, if any. */
    private ViewGroup row(String text) {
        View list = shown(R.id.list);
        return list == null ? null : (ViewGroup) find(list, v -> v.getTag() != null && v instanceof ViewGroup && texts(v).contains(text));
    }

    /** Touches the row, which selects it. */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Clicks the shown text (a tab). */
    private void click(String text) {
        find(app.activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)).performClick();
    }

    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view != null) {
            AppHarness.texts(view, texts);
        }
        return texts;
    }
}
