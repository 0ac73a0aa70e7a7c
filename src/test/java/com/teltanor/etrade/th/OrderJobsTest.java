/*
 * Logs in through AppHarness on a 411 by 891 dp screen and drives MainActivity's order screens end
 * to end. The tests cover placing orders, working the order book, placing and cancelling
 * conditional orders, the stop option's price check, a push's Sell action and the order-report
 * sound. placeOrder and placeCondition fill a form, submit it, press the positive button of each
 * confirm dialog and wait for the success toast. row, shown and bookView then find results among
 * screens that keep hidden views with the same ids. Reflection reads listener fields where the UI
 * shows nothing, and two shadows supply and count ringtones.
 */
package com.teltanor.etrade.th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15-19, 35 and 36: orders, the order book, conditional orders, a push's order form and the order reports, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OrderJobsTest {
    /**
     * A fresh harness per test; tearDown stops it.
     */
    private final AppHarness app = new AppHarness();
    /**
     * The messages of the confirm dialogs that placeCondition accepts, in order; JUnit makes a new
     * instance, and so a new list, for each test.
     */
    private final List<String> confirms = new ArrayList<>();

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
        // The row may appear before its status changes, so the wait needs both the PTT row and its
        // M cell.
        app.waitFor("the matched order in the book", () -> row("PTT") != null && texts(row("PTT")).contains("M"));
        touch(row("PTT"));
        // Touching selects the row and fills the tab content beside the list, which is read
        // through bookView.
        app.waitFor("its detail", () -> texts(bookView(R.id.layout_tab_content)).contains("Order matched"));
        click("Deals");
        app.waitFor("its deal", () -> texts(bookView(R.id.layout_tab_content)).stream().anyMatch(t -> t.contains("100 @ ")));
    }

    /** Job 16: an open order listed with its detail and history, changed, then cancelled through the PIN gate. */
    @Test
    public void orderBook() throws Exception {
        app.login();
        // 25.00 does not cross the last price, so the book is expected to list the order as open,
        // with status O.
        placeOrder("25.00");
        openBook();
        app.waitFor("the open order in the book", () -> row("PTT") != null && texts(row("PTT")).contains("O"));
        touch(row("PTT"));
        // The detail must show the order number 100001, its placed state and its price together.
        app.waitFor("its detail", () -> texts(bookView(R.id.layout_tab_content)).containsAll(List.of("100001", "Order placed", "25.00")));
        click("History");
        app.waitFor("its history", () -> texts(bookView(R.id.layout_tab_content)).stream().anyMatch(t -> t.contains("Confirm")));

        ((FrameLayout) find(row("PTT"), v -> v instanceof FrameLayout)).getChildAt(2).performClick();
        // The change dialog is opened from the third child of the row's FrameLayout; its positive
        // button appearing shows the dialog is up.
        app.waitFor("the change dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) change.findViewById(R.id.et_price)).setText("25.50");
        ((EditText) change.findViewById(R.id.et_pincode)).setText("1234");
        // The positive button submits the new price 25.50 with PIN 1234; the row must then show
        // 25.50.
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the changed price", () -> texts(row("PTT")).contains("25.50"));

        // The row is touched again so the order is selected before ib_cancel is pressed.
        touch(row("PTT"));
        bookView(R.id.ib_cancel).performClick();
        app.waitFor("the cancel dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_pincode)).setText("1234");
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Status C in the row marks the cancel as done.
        app.waitFor("the cancelled order", () -> texts(row("PTT")).contains("C"));
    }

    /** Job 15: a stop price of "." is refused with its message, the stop dialog left open and nothing stored (it was stored, and placing the order threw). */
    @Test
    public void stopPriceDot() throws Exception {
        app.login();
        // Only the order form is opened; confirmStop then switches it to the derivatives account.
        app.shown(R.id.btn_order).performClick();
        app.waitFor("the order form", () -> app.shown(R.id.et_symbol) != null);
        // On this form, the field path from the Confirm listener to the quote is screen, then
        // cachedQuote.
        assertStopRefused(confirmStop(".", "screen", "cachedQuote"));
    }

    /** Job 17: a condition (PTT's last at or above 44.00) with its order, placed from More; it is listed on 1002. */
    @Test
    public void placeCondition() throws Exception {
        app.login();
        // One value places a single-bound condition; the listed row is found by its text and must
        // show the active status string.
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
        // Ticking the row's checkbox selects it for ib_cancel, which is looked up among shown
        // views only.
        row("Last ≧ 44.00").findViewById(R.id.cb).performClick();
        shown(R.id.ib_cancel).performClick();
        app.waitFor("the cancel dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_pincode)).setText("1234");
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row stays listed and now shows the cancel status string.
        app.waitFor("the condition cancelled", () -> texts(row("Last ≧ 44.00"))
                .contains(app.activity.getString(R.string.monitor_orderlist_status_cancel)));
    }

    /** Job 17: a range condition (PTT's last at or above 44.00, or at or below 25.00) is confirmed with both bounds, as 1002 lists it. */
    @Test
    public void placeRangeCondition() throws Exception {
        app.login();
        placeCondition("44.00", "25.00");
        // The first confirm dialog's message names the symbol and both bounds, ceiling first.
        assertEquals("PTT Upper 44.00 Lower 25.00", confirms.get(0));
        app.waitFor("the condition listed", () -> row("Upper 44.00 Lower 25.00") != null);
    }

    /** Job 17: a stop price of "." in the conditional order's stop dialog is refused in the same way (it was stored, and submitting threw). */
    @Test
    public void conditionStopPriceDot() throws Exception {
        app.login();
        openConditionForm();
        // On the conditional form, the path to the quote is function, then lastQuote.
        assertStopRefused(confirmStop(".", "function", "lastQuote"));
    }

    /** Job 19: a condition already met (PTT's last at or above its floor) triggers its order, which the trigger log shows. */
    @Test
    public void triggerLog() throws Exception {
        app.login();
        // 24.20 is PTT's floor, so the last price is already at or above it and the condition can
        // fire at once.
        placeCondition("24.20");
        app.waitFor("the condition triggered", () -> row("Last ≧ 24.20") != null
                && !texts(row("Last ≧ 24.20")).contains(app.activity.getString(R.string.monitor_orderlist_status_active)));
        shown(R.id.btn_trigger_log).performClick();
        // The trigger log must list both the condition and the order it placed, number 100001.
        app.waitFor("the trigger logged", () -> texts(shown(R.id.list)).containsAll(List.of("Last ≧ 24.20", "Order 100001 placed")));
    }

    /** Job 35: a 1000 push's Sell button opens the order form on Sell. */
    @Test
    public void pushSell() throws Exception {
        app.login();
        // The bundle matches what a push's notification intent carries, and the action S is the
        // one the Sell button uses.
        Bundle basic = new Bundle();
        basic.putBoolean("FROM_GCM", true);
        basic.putString("ID", "I1000001");
        basic.putString("ScreenID", "1000");
        // onNewIntent is called directly, as when the running activity receives the notification's
        // intent.
        app.activity.onNewIntent(new Intent(app.activity, MainActivity.class).setAction("S").putExtra("BASIC", basic));
        app.waitFor("the order form on Sell", () -> shown(R.id.rb_sell) != null && ((RadioButton) shown(R.id.rb_sell)).isChecked());
    }

    /** Job 36: an order report sounds and vibrates as Settings say: neither at first, then the sound once it is on. */
    @Test
    @Config(shadows = {Rings.class, Ring.class})
    public void reportSound() throws Exception {
        // played is static, so it is reset before the login and the first report.
        Ring.played = 0;
        app.login();
        Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);
        placeOrder("25.00");
        // The report shows as a toast with a custom view; it counts once some TextView in that
        // view reads Confirm Order.
        app.waitFor("the report's pop-up", () -> shadowOf(app.activity.getApplication()).getShownToasts().stream().anyMatch(t -> t.getView() != null
                && find(t.getView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Confirm Order")) != null));
        // With the starting settings, no ringtone has played and the vibrator is idle.
        assertEquals(0, Ring.played);
        assertFalse(shadowOf(vibrator).isVibrating());
        app.shown(R.id.btn_more).performClick();
        app.waitFor("the More page", () -> app.shown(R.id.btn_setting) != null);
        app.shown(R.id.btn_setting).performClick();
        app.waitFor("the settings", () -> shown(R.id.cb_sound) != null);
        // Ticking cb_sound turns the sound on; vibration stays as it was.
        shown(R.id.cb_sound).performClick();
        shown(R.id.btn_message_setting).performClick(); // leaving the page saves it
        placeOrder("25.00");
        // The second report must play the ringtone at least once and still not vibrate.
        app.waitFor("the report's sound", () -> Ring.played > 0);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /** Gives the app a ringtone (Robolectric has none). */
    @Implements(RingtoneManager.class)
    public static class Rings {
        @Implementation
        protected static Ringtone getRingtone(Context context, Uri uri) {
            // Returns a Ringtone built directly, whose play is counted by the Ring shadow below.
            return new Ringtone(context, false);
        }
    }

    /** Counts the ringtones played. */
    @Implements(Ringtone.class)
    public static class Ring {
        /**
         * Static because Robolectric creates the shadow instances; the test reads the total
         * through the class.
         */
        static int played;

        @Implementation
        protected void play() {
            played++;
        }
    }

    /**
     * Opens More, then the conditional order screen, and places: when PTT's last is at least the value (or, given two,
     * leaves the range between them), buy 100 PTT at 25.00. Keeps the confirm dialogs' messages.
     */
    private void placeCondition(String... value) throws Exception {
        // Steps run in order: the watched symbol and its quote, the value or range, a date, the
        // order's symbol and quote, then price, volume, PIN and submit.
        openConditionForm();
        AppHarness.pick(app.shown(R.id.et_monitor_symbol), "PTT");
        // The value is typed only after the field has filled with the watched quote, so the typed
        // value replaces it.
        app.waitFor("the watched quote", () -> ((TextView) app.shown(R.id.et_value)).getText().length() > 0);
        // Two values pick the second monitor type, which swaps in ceiling and floor fields:
        // value[0], e.g. 44.00, goes to the ceiling and value[1], e.g. 25.00, to the floor.
        if (value.length == 2) {
            ((Spinner) app.shown(R.id.sp_monitor_type)).setSelection(1);
            app.waitFor("the range's fields", () -> app.shown(R.id.et_value_ceil) != null);
            ((EditText) app.shown(R.id.et_value_ceil)).setText(value[0]);
            ((EditText) app.shown(R.id.et_value_floor)).setText(value[1]);
        } else {
            ((EditText) app.shown(R.id.et_value)).setText(value[0]);
        }
        // The date field opens a picker dialog, and the first TextView in it tagged with a Date is
        // clicked.
        app.shown(R.id.et_monitor_date).performClick();
        View picker = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(picker, v -> v instanceof TextView && v.getTag() instanceof java.util.Date).performClick();
        AppHarness.pick(app.shown(R.id.et_symbol), "PTT");
        // The quote line starts with PTT's floor and ceiling, 24.20 - 44.75, once its quote has
        // arrived.
        app.waitFor("the quote", () -> ((TextView) app.shown(R.id.tv_quote)).getText().toString().startsWith("24.20 - 44.75"));
        ((EditText) app.shown(R.id.et_price)).setText("25.00");
        ((EditText) app.shown(R.id.et_vol)).setText("100");
        ((EditText) app.shown(R.id.et_pincode)).setText("1234");
        app.shown(R.id.btn_submit).performClick();
        // Submitting brings two confirm dialogs in turn; each message is kept in confirms and its
        // positive button is pressed.
        for (int i = 0; i < 2; i++) {
            app.waitFor("a confirm dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirms.add(((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waiting for this dialog to close keeps the next getLatestAlertDialog from returning
            // it again.
            app.waitFor("the confirm dialog closed", () -> !confirm.isShowing());
        }
        app.waitFor("the result", () -> ShadowToast.showedToast(app.activity.getString(R.string.monitor_condition_send_success)));
        assertNull("no dialog (such as Exit) left open", AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Opens More, then the conditional order screen. */
    private void openConditionForm() throws Exception {
        app.shown(R.id.btn_more).performClick();
        app.waitFor("the More page", () -> app.shown(R.id.btn_monitor) != null);
        app.shown(R.id.btn_monitor).performClick();
        app.waitFor("the conditional order form", () -> app.shown(R.id.et_monitor_symbol) != null);
    }

    /**
     * On the shown order form: the derivatives account, S50H25, then the option dialog's stop row: PTT, and, once PTT's
     * quote (which bounds the price) has come, the price; then Confirm. Returns the stop dialog. The dialog shows nothing
     * of that quote, so the wait reads it where the Confirm listener does: its owner's field of that name.
     */
    private AlertDialog confirmStop(String price, String owner, String quote) throws Exception {
        ((Spinner) app.shown(R.id.sp_account)).setSelection(1);
        // Account index 1 is the derivatives account, whose form is recognised by the cb_close
        // box.
        app.waitFor("the derivatives form", () -> app.shown(R.id.cb_close) != null);
        AppHarness.pick(app.shown(R.id.et_symbol), "S50H25");
        // S50H25's quote line, starting 633.5 - 1,176.5, shows that its quote has arrived.
        app.waitFor("the quote", () -> ((TextView) app.shown(R.id.tv_quote)).getText().toString().startsWith("633.5 - 1,176.5"));
        app.shown(R.id.btn_option).performClick();
        // The option dialog is the latest alert dialog; its positive button is kept for the
        // Confirm click at the end.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        dialog.findViewById(R.id.btn_stop).performClick();
        AppHarness.pick(dialog.findViewById(R.id.et_stop_symbol), "PTT");
        // Reads the listener's field named by owner, then that object's field named by quote, for
        // example screen then cachedQuote, until the value is non-null.
        app.waitFor("PTT's quote", () -> field(field(shadowOf(confirm).getOnClickListener(), owner), quote) != null);
        ((EditText) dialog.findViewById(R.id.et_stop_price)).setText(price);
        // Confirm is pressed with the price as given, and the caller checks the outcome.
        confirm.performClick();
        return dialog;
    }

    /** The stop dialog is left open with the stop price's message, and no stop condition is stored. */
    private void assertStopRefused(AlertDialog stop) throws Exception {
        // A refused price must leave the dialog showing.
        assertTrue("the stop dialog left open", stop.isShowing());
        app.waitFor("the stop price's message", () -> texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains(app.activity.getString(R.string.error_empty_stop_price)));
        // tv_option stays empty when no stop condition has been stored.
        assertEquals("", ((TextView) app.shown(R.id.tv_option)).getText().toString());
    }

    private static Object field(Object object, String name) {
        try {
            // getDeclaredField sees only fields declared by the object's own class, not inherited
            // ones; a missing field fails the test with an AssertionError.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens Buy/Sell from the bottom bar and buys 100 PTT at the price with PIN 1234. */
    private void placeOrder(String price) throws Exception {
        app.shown(R.id.btn_order).performClick();
        app.waitFor("the order form", () -> app.shown(R.id.et_symbol) != null);
        AppHarness.pick(app.shown(R.id.et_symbol), "PTT");
        // PTT's quote line, 24.20 - 44.75, must show before the price is typed.
        app.waitFor("the quote", () -> ((TextView) app.shown(R.id.tv_quote)).getText().toString().startsWith("24.20 - 44.75"));
        ((EditText) app.shown(R.id.et_price)).setText(price);
        ((EditText) app.shown(R.id.et_vol)).setText("100");
        ((EditText) app.shown(R.id.et_pincode)).setText("1234");
        app.shown(R.id.btn_submit).performClick();
        // One confirm dialog follows submit; its positive button sends the order, and the success
        // toast ends the step.
        app.waitFor("the confirm dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the result", () -> ShadowToast.showedToast(app.activity.getString(R.string.buysell_order_send_success)));
    }

    private void openBook() throws Exception {
        app.shown(R.id.btn_orderbook).performClick();
        // ib_cancel appears with the book, so it marks the book as shown.
        app.waitFor("the order book", () -> app.shown(R.id.ib_cancel) != null);
    }

    /** The view with this id in the order book. */
    private View bookView(int id) {
        // Looks under the shown list's parent, since the detail and tabs sit beside the list;
        // findViewById there does not skip hidden views.
        return ((View) shown(R.id.list).getParent()).findViewById(id);
    }

    /** The shown view with this id (the app's hidden screens hold views with the same ids). */
    private View shown(int id) {
        // Walks every view, hidden or not, and returns the first that has the id and is shown;
        // isShown also requires every ancestor to be visible.
        return find(app.activity.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
    }

    /** The shown list's row (order book, conditional orders) showing the text, if any. */
    private ViewGroup row(String text) {
        View list = shown(R.id.list);
        // Rows are tagged ViewGroups under the list; the first one in depth-first order whose
        // texts include the text is returned, or null.
        return list == null ? null : (ViewGroup) find(list, v -> v.getTag() != null && v instanceof ViewGroup && texts(v).contains(text));
    }

    /** Touches the row, which selects it. */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at (1, 1) at the same time, near the row's corner.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Clicks the shown text (a tab). */
    private void click(String text) {
        // Matches a shown TextView by its whole text, such as the tab label Deals.
        find(app.activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)).performClick();
    }

    private static View find(View view, Predicate<View> test) {
        // The view is tested before its children, so an outer match wins over an inner one.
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
            // A null view gives an empty list, so a wait on a row that is still missing keeps
            // polling.
            AppHarness.texts(view, texts);
        }
        return texts;
    }
}
