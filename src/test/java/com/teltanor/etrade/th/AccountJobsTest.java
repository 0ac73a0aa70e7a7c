package com.teltanor.etrade.th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltanor.etrade.th.common.WatchlistColumns;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 20-23 and 29-34: portfolio, deal summary, alerts, DW strategy and the settings, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AccountJobsTest {
    private final AppHarness app = new AppHarness();

    @Before
    public void setUp() throws Exception {
        app.login();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Job 20: the stand-in's PTT holding (2,000 at 33.25) valued at its last price. */
    @Test
    public void portfolio() throws Exception {
        shown(R.id.btn_port).performClick();
        View row = waitForRow("PTT");
        tap(row);
        double last = Double.parseDouble(text(row, R.id.tv_last));
        assertEquals(money(2000 * last), text(row, R.id.tv_market_value));
        assertTrue(text(row, R.id.tv_unrealized_pl).startsWith(money(2000 * last - 66500) + " ("));
    }

    /** Job 20: PTT's row and the unrealized total follow the stand-in's PTT trades without a refresh. */
    @Test
    public void portfolioFollowsPrices() throws Exception {
        shown(R.id.btn_port).performClick();
        String last = text(waitForRow("PTT"), R.id.tv_last);
        app.waitFor("a new PTT price in its row", () -> {
            app.server.trade(0, "PTT");
            idle();
            return !text(rowOf("PTT"), R.id.tv_last).equals(last);
        });
        double price = Double.parseDouble(text(rowOf("PTT"), R.id.tv_last));
        assertEquals(money(2000 * price), text(rowOf("PTT"), R.id.tv_market_value));
    }

    /** Job 20: the selected PTT row keeps its highlight when a sort by symbol moves it below KBANK. */
    @Test
    public void portfolioSelectionFollowsSort() throws Exception {
        shown(R.id.btn_port).performClick();
        View ptt = waitForRow("PTT");
        waitForRow("KBANK");
        tap(ptt);
        shown(R.id.tv_header_symbol).performClick(); // descending: PTT, KBANK
        shown(R.id.tv_header_symbol).performClick(); // ascending: KBANK, PTT
        idle();
        assertNull(rowOf("KBANK").getBackground());
        assertEquals(R.drawable.listview_selected, shadowOf(rowOf("PTT").getBackground()).getCreatedFromResId());
    }

    /** Job 21: a futures buy and its close: "All accounts" shows their fees and VAT (2 x 53.50) paid in the derivatives row and total. */
    @Test
    public void dealSummaryDerivatives() throws Exception {
        placeFuturesOrder(R.id.rb_buy, "1176.5");
        placeFuturesOrder(R.id.rb_sell, "633.5");
        shown(R.id.btn_port).performClick();
        app.waitFor("the portfolio tabs", () -> shown(R.id.btn_deal_summary) != null);
        shown(R.id.btn_deal_summary).performClick();
        app.waitFor("the account list", () -> shown(R.id.sp_account) != null);
        ((Spinner) shown(R.id.sp_account)).setSelection(2); // All accounts
        View row = waitForText("1000001-8");
        app.waitFor("the derivatives fees", () -> text((View) row.getParent(), R.id.tv_fee_vat).equals("107.00"));
        assertEquals("-107.00", text((View) row.getParent(), R.id.tv_net_paid_received));
        assertEquals("-107.00", ((TextView) shown(R.id.tv_derivatives_total)).getText().toString());
    }

    /** Job 21: a filled PTT buy is listed among the day's deals with its fee (0.157% of the amount). */
    @Test
    public void dealSummary() throws Exception {
        placeOrder("44.75");
        shown(R.id.btn_port).performClick();
        app.waitFor("the portfolio tabs", () -> shown(R.id.btn_deal_summary) != null);
        shown(R.id.btn_deal_summary).performClick();
        View row = waitForRow("PTT");
        double price = Double.parseDouble(text(row, R.id.tv_price));
        assertEquals("100", text(row, R.id.tv_vol));
        assertEquals(money(Math.round(100 * price * 0.157) / 100.0), text(row, R.id.tv_total_fee));
    }

    /** Job 22: a price alert is set, listed, and fired by the next PTT deal. */
    @Test
    public void priceAlert() throws Exception {
        more(R.id.btn_alert);
        app.waitFor("the alert form", () -> shown(R.id.et_symbol) != null);
        // the alert type's first selection, delivered once the spinner is laid out, clears the form
        app.waitFor("the alert type laid out", () -> shown(R.id.sp_alert_type) != null && shown(R.id.sp_alert_type).getWidth() > 0);
        for (int i = 0; i < 5; i++) {
            idle();
        }
        AppHarness.pick(shown(R.id.et_symbol), "PTT");
        EditText value = (EditText) shown(R.id.et_value_price);
        app.waitFor("the PTT price", () -> value.length() > 0);
        ((Spinner) shown(R.id.sp_condition_price)).setSelection(1); // at or below
        idle();
        value.setText("44.75");
        shown(R.id.btn_submit).performClick();
        app.waitFor("the alert saved", () -> ShadowToast.showedToast(app.activity.getString(R.string.alert_send_success)));
        waitForText("PTT");
        app.waitFor("the alert waiting", () -> deleteIcon() != null);
        placeOrder("44.75");
        more(R.id.btn_alert);
        waitForText("PTT");
        app.waitFor("the alert fired", () -> deleteIcon() == null);
    }

    /** Job 23: a DW strategy list with its greeks, then one DW's detail. */
    @Test
    public void dwStrategy() throws Exception {
        more(R.id.btn_dw_strategy);
        app.waitFor("the DW kinds", () -> shown(R.id.btn2) != null);
        shown(R.id.btn2).performClick();
        waitForText("Near the money").performClick();
        waitForText("PTT13C2503A");
        assertTrue(screenTexts().contains("Effective gearing")); // a greek column of the list
        waitForText("Call").performLongClick(); // a cell of the call's row, past its symbol
        app.waitFor("the DW's detail", () -> screenTexts().stream().anyMatch(t -> t.matches("[IAO]TM: .*%"))); // its moneyness
    }

    /** Job 29: the PIN changed through the stand-in; the old one no longer works there. */
    @Test
    public void settingsChangePin() throws Exception {
        more(R.id.btn_setting);
        app.waitFor("the account settings", () -> shown(R.id.btn_changepin) != null);
        changePin("1234", "654321");
        app.waitFor("the PIN changed", () -> dialogText(app.activity.getString(R.string.setting_account_change_pin_success)));
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        changePin("1234", "123456");
        app.waitFor("the old PIN refused",
                () -> dialogText(app.activity.getString(R.string.setting_account_change_pin_fail, "Wrong PIN", "E003")));
    }

    /** Job 30: a new favourite group with PTT in it, kept by the stand-in across a new log-in. */
    @Test
    public void favouriteGroups() throws Exception {
        newGroupWithPtt();
        shown(R.id.iv_return).performClick();
        waitForText("Energy");
        relogin();
        more(R.id.btn_setting);
        app.waitFor("the settings tabs", () -> shown(R.id.btn_myfavorite_setting) != null);
        shown(R.id.btn_myfavorite_setting).performClick();
        waitForRow("Energy").findViewById(R.id.iv_icon).performClick();
        idle();
        waitForRow("Energy").findViewById(R.id.btn_edit).performClick();
        waitForText("PTT");
    }

    /** Job 30: PTT and KBANK picked together in the editor's search dialog: PTT is refused as already there, KBANK is still added. */
    @Test
    public void favouriteGroupsSearchAddsPastADuplicate() throws Exception {
        newGroupWithPtt();
        shown(R.id.ib_search).performClick();
        View search = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        search.findViewById(R.id.btn_favorite).performClick();
        View portfolio = waitForRow(search, "Portfolio");
        AdapterView<?> list = (AdapterView<?>) portfolio.getParent();
        tap(portfolio);
        // back to the first level before the holdings come: their reply leaves it there
        list.performItemClick(null, 0, 0);
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        assertNull(find(search, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals("PTT")));
        View myList = waitForRow(search, "My list");
        tap(myList);
        waitForRow(search, "PTT").findViewById(R.id.cb).performClick();
        waitForRow(search, "KBANK").findViewById(R.id.cb).performClick();
        search.findViewById(R.id.btn_ok).performClick();
        app.waitFor("the duplicate refused", () -> dialogText(app.activity.getString(R.string.myfavorite_setting_stock_duplicate)));
        app.waitFor("KBANK in the group", () -> {
            idle();
            return find(shown(R.id.list), v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals("KBANK")) != null;
        });
    }

    /** Job 31: a column turned off in the settings is gone from the watchlist. */
    @Test
    public void watchlistColumns() throws Exception {
        String change = WatchlistColumns.getFieldTitle(app.activity, WatchlistColumns.CHANGE);
        more(R.id.btn_setting);
        app.waitFor("the settings tabs", () -> shown(R.id.btn_watchlist_setting) != null);
        shown(R.id.btn_watchlist_setting).performClick();
        CheckBox box = (CheckBox) waitForText(change);
        box.performClick();
        assertFalse(box.isChecked());
        shown(R.id.btn_watch).performClick();
        app.waitFor("the watch tabs", () -> shown(R.id.btn_watchlist) != null);
        shown(R.id.btn_watchlist).performClick();
        waitForText("PTT");
        List<String> shown = screenTexts();
        assertTrue(shown.contains(WatchlistColumns.getFieldTitle(app.activity, WatchlistColumns.CHANGE_RANGE)));
        assertFalse(shown.contains(change));
    }

    /** Job 32: a push message setting turned off is kept by the stand-in. */
    @Test
    public void pushMessageSettings() throws Exception {
        more(R.id.btn_setting);
        app.waitFor("the settings tabs", () -> shown(R.id.btn_message_setting) != null);
        shown(R.id.btn_message_setting).performClick();
        app.waitFor("the settings from the stand-in", () -> shown(R.id.cb2) != null && ((CheckBox) shown(R.id.cb2)).isChecked());
        shown(R.id.cb2).performClick();
        shown(R.id.btn_setting).performClick(); // leaving the page saves it
        idle();
        relogin();
        more(R.id.btn_setting);
        app.waitFor("the settings tabs", () -> shown(R.id.btn_message_setting) != null);
        shown(R.id.btn_message_setting).performClick();
        app.waitFor("the settings from the stand-in", () -> shown(R.id.cb1) != null && ((CheckBox) shown(R.id.cb1)).isChecked());
        assertFalse(((CheckBox) shown(R.id.cb2)).isChecked());
    }

    /** Job 33: the order channel, opened by a push, is kept when the screen is left. */
    @Test
    public void orderChannel() throws Exception {
        push(2);
        app.waitFor("the order channel", () -> shown(R.id.rb_myphone) != null);
        shown(R.id.rb_myphone).performClick();
        ((EditText) shown(R.id.et_myphone)).setText("0812345678");
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.waitFor("the screen closed", () -> shown(R.id.rb_myphone) == null);
        push(2);
        app.waitFor("the order channel", () -> shown(R.id.rb_myphone) != null);
        assertTrue(((RadioButton) shown(R.id.rb_myphone)).isChecked());
        assertEquals("0812345678", ((EditText) shown(R.id.et_myphone)).getText().toString());
    }

    /** Job 34: the stand-alone password change, opened by a push, leads back to Login. */
    @Test
    public void passwordChange() throws Exception {
        push(3);
        app.waitFor("the password form", () -> shown(R.id.btn_changepwd) != null);
        ((EditText) shown(R.id.et_oldpwd)).setText("pass1234");
        ((EditText) shown(R.id.et_newpwd)).setText("word5678");
        ((EditText) shown(R.id.et_confirmpwd)).setText("word5678");
        shown(R.id.btn_changepwd).performClick();
        app.waitFor("the success message", () -> dialogText(app.activity.getString(R.string.password_setting_change_pwd_success)));
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the Login screen", () -> shown(R.id.et_user) != null);
    }

    /** Creates the favourite group "Energy" in the settings and adds PTT to it by typing, leaving its stock editor open. */
    private void newGroupWithPtt() throws Exception {
        more(R.id.btn_setting);
        app.waitFor("the settings tabs", () -> shown(R.id.btn_myfavorite_setting) != null);
        shown(R.id.btn_myfavorite_setting).performClick();
        app.waitFor("the group form", () -> shown(R.id.et_group_name) != null);
        ((EditText) shown(R.id.et_group_name)).setText("Energy");
        shown(R.id.btn_new).performClick();
        app.waitFor("the stock editor", () -> shown(R.id.iv_return) != null);
        ((EditText) shown(R.id.et_symbol)).setText("PTT");
        idle(); // the typed text's filter runs, as it does while a user types
        shown(R.id.btn_new).performClick();
        // the input is cleared once the stock is added (until then it shows the typed "PTT")
        app.waitFor("the stock added", () -> { idle(); return ((EditText) shown(R.id.et_symbol)).getText().length() == 0; });
        waitForText("PTT");
    }

    /** Logs out from the bottom bar and logs in again to the same stand-in. */
    private void relogin() throws Exception {
        shown(R.id.btn_logout).performClick();
        app.waitFor("the Login screen", () -> shown(R.id.et_user) != null);
        ((EditText) shown(R.id.et_user)).setText("1000001");
        ((EditText) shown(R.id.et_password)).setText("pass1234");
        shown(R.id.btn_login).performClick();
        app.waitFor("the Market screen", () -> shown(R.id.btn_market) != null);
    }

    /** Buys 100 PTT at the price with PIN 1234 through the order form (a price at the ceiling is filled at once). */
    private void placeOrder(String price) throws Exception {
        shown(R.id.btn_order).performClick();
        app.waitFor("the order form", () -> shown(R.id.et_price) != null);
        AppHarness.pick(shown(R.id.et_symbol), "PTT");
        app.waitFor("the quote", () -> ((TextView) shown(R.id.tv_quote)).getText().toString().startsWith("24.20 - 44.75"));
        ((EditText) shown(R.id.et_price)).setText(price);
        ((EditText) shown(R.id.et_vol)).setText("100");
        ((EditText) shown(R.id.et_pincode)).setText("1234");
        shown(R.id.btn_submit).performClick();
        app.waitFor("the confirm dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the order sent", () -> ShadowToast.showedToast(app.activity.getString(R.string.buysell_order_send_success)));
    }

    /** Buys (opens) or sells (closes) 1 S50H25 in the derivatives account at the price, with PIN 1234; ceiling and floor fill at once. */
    private void placeFuturesOrder(int side, String price) throws Exception {
        shown(R.id.btn_order).performClick();
        app.waitFor("the order form", () -> shown(R.id.et_price) != null);
        ((Spinner) shown(R.id.sp_account)).setSelection(1);
        idle();
        shown(side).performClick();
        AppHarness.pick(shown(R.id.et_symbol), "S50H25");
        app.waitFor("the quote", () -> ((TextView) shown(R.id.tv_quote)).getText().toString().startsWith("633.5 - 1,176.5"));
        if (side == R.id.rb_sell) {
            shown(R.id.cb_close).performClick();
        }
        ((EditText) shown(R.id.et_price)).setText(price);
        ((EditText) shown(R.id.et_vol)).setText("1");
        ((EditText) shown(R.id.et_pincode)).setText("1234");
        shown(R.id.btn_submit).performClick();
        app.waitFor("the confirm dialog", () -> AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE) != null);
        AppHarness.dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("the order sent", () -> ShadowToast.showedToast(app.activity.getString(R.string.buysell_order_send_success)));
        ShadowToast.reset();
    }

    private void changePin(String old, String fresh) throws Exception {
        shown(R.id.btn_changepin).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_oldpin)).setText(old);
        ((EditText) dialog.findViewById(R.id.et_newpin)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.et_confirmpin)).setText(fresh);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The delete icon of an alert in the list, shown while it waits. */
    private View deleteIcon() {
        return find(shown(R.id.list), v -> v instanceof ImageView && v.isShown() && v.getParent() instanceof FrameLayout);
    }

    /** Opens a page of the More menu from the bottom bar. */
    private void more(int button) throws Exception {
        shown(R.id.btn_more).performClick();
        app.waitFor("the More menu", () -> shown(button) != null);
        shown(button).performClick();
    }

    /** Opens a screen as a tapped push notification does. */
    private void push(int screenId) {
        Bundle basic = new Bundle();
        basic.putBoolean("FROM_GCM", true);
        basic.putString("ID", "I1000001");
        basic.putString("ScreenID", Integer.toString(screenId));
        app.activity.onNewIntent(new Intent(app.activity, MainActivity.class).putExtra("BASIC", basic));
    }

    /** Whether the dialog on top shows the text. */
    private static boolean dialogText(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** Taps a list row, as the list's own click would. */
    private static void tap(View row) {
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** Waits for a list row (a view whose parent is an AdapterView) showing the text. */
    private View waitForRow(String text) throws InterruptedException {
        return waitForRow(app.activity.getWindow().getDecorView(), text);
    }

    /** Waits for a list row under the view (the activity's or a dialog's window) showing the text. */
    private View waitForRow(View root, String text) throws InterruptedException {
        View[] row = new View[1];
        app.waitFor(text + " in a list", () -> {
            idle();
            View cell = find(root,
                    v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text));
            while (cell != null && !(cell.getParent() instanceof AdapterView)) {
                cell = cell.getParent() instanceof View ? (View) cell.getParent() : null;
            }
            row[0] = cell;
            return cell != null;
        });
        return row[0];
    }

    /** The shown list row (a view whose parent is an AdapterView) showing the text, or null. */
    private View rowOf(String text) {
        View cell = find(app.activity.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text));
        while (cell != null && !(cell.getParent() instanceof AdapterView)) {
            cell = cell.getParent() instanceof View ? (View) cell.getParent() : null;
        }
        return cell;
    }

    /** Waits until a shown text view holds exactly this text and returns it. */
    private View waitForText(String text) throws InterruptedException {
        View[] found = new View[1];
        app.waitFor(text, () -> {
            idle();
            found[0] = find(app.activity.getWindow().getDecorView(),
                    v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text));
            return found[0] != null;
        });
        return found[0];
    }

    /** The shown view with this id (screens kept in the background hold the same ids). */
    private View shown(int id) {
        return find(app.activity.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
    }

    /** Runs the main looper with the clock moving, so that lists get laid out. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private List<String> screenTexts() {
        return texts(app.activity.getWindow().getDecorView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String money(double value) {
        return String.format("%,.2f", value);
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
        List<String> out = new ArrayList<>();
        if (view != null) {
            AppHarness.texts(view, out);
        }
        return out;
    }
}
