/*
 * Exercises the order book screen with orders built by hand. One group of tests checks which rows
 * show a cancel or change control for each channel and mode. Another checks how the change form's
 * price and volume watchers mark edited values. A third checks that cancel-selected counts only
 * ticked rows that may be cancelled. The last maps status codes to their texts. setUp resets the
 * shared session state and builds the screen's view once, so the cancel button used later is in
 * place.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.etrade.th.MainActivity;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2;
import com.teltanor.etrade.th.common.AppConfig;
import com.teltanor.etrade.th.common.OrderStatusText;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.common.TradeStatusStrings;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.records.AccountInfoCodec;
import com.teltanor.etrade.th.screen.PlaceholderScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

/** Order book (1050): what may be changed or cancelled, the change form, cancel-selected, status texts. */
@RunWith(RobolectricTestRunner.class)
public class OrderBookScreenTest {
    private Activity activity;
    private OrderBookScreen book;
    private View view;

    @Before
    public void setUp() {
        SessionState.getInstance().activity = Robolectric.buildActivity(MainActivity.class).get();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The session singleton carries state between tests, so items, query and loading are reset
        // before every run.
        SessionState.getInstance().items = new ArrayList<>();
        SessionState.getInstance().query = "";
        SessionState.getInstance().loading = false;
        AppConfig.displayMode = 1;
        ScreenCallback host = (ScreenCallback) Proxy.newProxyInstance(ScreenCallback.class.getClassLoader(),
                new Class<?>[] {ScreenCallback.class}, (proxy, method, args) -> null);
        PlaceholderScreen screen = new PlaceholderScreen(activity, host, ScreenRegistry2.Screen.S1050, 0, new FrameLayout(activity));
        book = new OrderBookScreen(screen, new FrameLayout(activity));
        // notifyScreenChanged builds and returns the screen's view; the cancel-selected test
        // clicks ib_cancel inside it.
        view = book.notifyScreenChanged();
    }

    /**
     * Builds one order for a given status pair, channel and mode. The code text, for example
     * "A30/12", differs for each case.
     */
    private static AccountInfoCodec.Record order(int channel, int mode) {
        AccountInfoCodec.Record order = new AccountInfoCodec.Record();
        order.accountId = new FixedRecord('S', "1234567", '1', "");
        order.branch = new CalendarDate(2024, 1, 2);
        order.code = "A" + channel + "/" + mode;
        order.date = "";
        order.name = "PTT";
        order.memo = "";
        order.market = 'B';
        order.fee = 100;
        order.quantity = 35250;
        order.channel = (byte) channel;
        order.mode = (byte) mode;
        return order;
    }

    @Test
    public void changeAndCancelFollowTheOrderStatus() {
        OrderTableAdapter adapter = new OrderTableAdapter(book);
        // One cell is reused for every case, so layoutItem must set each child's visibility both
        // to shown and to hidden. A value left over from the previous case would fail the next
        // assertion.
        FrameLayout cell = (FrameLayout) adapter.getChildrenAt(1)[0];
        // channel, mode, may cancel, may change
        int[][] cases = {{0, 0, 1, 1}, {0, 14, 0, 1}, {10, 0, 1, 1}, {20, 0, 0, 0}, {30, 0, 1, 1}, {30, 12, 0, 0},
                {35, 0, 1, 1}, {40, 0, 0, 0}, {50, 0, 0, 0}};
        for (int[] c : cases) {
            OrderBookScreen.OrderItem item = book.new OrderItem(order(c[0], c[1]));
            book.mode = book.modeIdle;
            // In idle mode child 0 is the cancel control. In change-select mode child 2 is the
            // change control. For example {30, 12, 0, 0} must hide both, while {0, 14, 0, 1} hides
            // cancel but shows change. Arrays.toString(c) names the failing case in the message.
            adapter.layoutItem(cell, 0, 0, item);
            assertEquals(Arrays.toString(c), c[2] == 1 ? View.VISIBLE : View.GONE, cell.getChildAt(0).getVisibility());
            book.mode = book.modeChangeSelect;
            adapter.layoutItem(cell, 0, 0, item);
            assertEquals(Arrays.toString(c), c[3] == 1 ? View.VISIBLE : View.GONE, cell.getChildAt(2).getVisibility());
        }
    }

    @Test
    public void changeFormMarksAChangedPriceOrVolume() {
        AccountInfoCodec.Record order = order(30, 0);
        EditText price = new EditText(activity);
        EditText volume = new EditText(activity);
        EditText iceberg = new EditText(activity);
        CheckBox priceBox = new CheckBox(activity);
        CheckBox volumeBox = new CheckBox(activity);
        CheckBox icebergBox = new CheckBox(activity);
        CheckBox typeBox = new CheckBox(activity);
        Spinner type = new Spinner(activity);
        OrderBookScreen.CheckBoxGroup group = book.new CheckBoxGroup(priceBox, price, volumeBox, volume, icebergBox,
                iceberg, typeBox, type);
        OrderBookScreen.ConfirmFormState form = book.new ConfirmFormState(priceBox, volumeBox, icebergBox, typeBox,
                price, volume, iceberg, type);
        // Both watchers share the same checkbox group and form state, so a mark set by one field
        // is visible to the form as a whole.
        price.addTextChangedListener(new PriceFormatWatcher(book, price, order, priceBox, group, form));
        volume.addTextChangedListener(new VolumeTextWatcher(book, volume, order, iceberg, icebergBox, volumeBox, group, form));

        // "35.250" matches the order built by order(), so the field gets no tag and its text stays
        // black. "35.50" differs, so it gets a tag and turns red. Volume follows the same rule
        // with 100 and 200.
        price.setText("35.250");
        assertNull(price.getTag());
        assertEquals(Color.BLACK, price.getCurrentTextColor());
        price.setText("35.50");
        assertNotNull(price.getTag());
        assertEquals(Color.RED, price.getCurrentTextColor());

        volume.setText("100");
        assertNull(volume.getTag());
        assertEquals(Color.BLACK, volume.getCurrentTextColor());
        volume.setText("200");
        assertNotNull(volume.getTag());
        assertEquals(Color.RED, volume.getCurrentTextColor());
    }

    @Test
    public void cancelSelectedTakesOnlyTickedRowsThatMayBeCancelled() {
        OrderBookScreen.OrderItem open = book.new OrderItem(order(30, 0));
        OrderBookScreen.OrderItem unticked = book.new OrderItem(order(10, 0));
        OrderBookScreen.OrderItem matched = book.new OrderItem(order(40, 0));
        OrderBookScreen.OrderItem pending = book.new OrderItem(order(0, 0));
        // The screen reads its rows from orderItems, so this list is what cancel-selected walks.
        book.orderItems = new ArrayList<>(Arrays.asList(open, unticked, matched, pending));
        Button toggle = new Button(activity);
        // change mode -> idle -> cancel-selected, which ticks every row
        book.modeToggleListener.onClick(toggle);
        book.modeToggleListener.onClick(toggle);
        // Cancel-selected ticks every row, and this untick leaves open, matched and pending. By
        // the status table, channel 40 may not be cancelled, so open (30) and pending (0) remain
        // and the message must count 2.
        unticked.checked = false;

        view.findViewById(R.id.ib_cancel).performClick();

        TextView hint = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_hint);
        assertEquals(activity.getString(R.string.orderbook_cancel_confirm_msg, 2), hint.getText().toString());
    }

    @Test
    public void statusTextForEachStatusCode() {
        // group status, detail status, short code
        Object[][] codes = {{0, 0, "PO"}, {0, 14, "A"}, {10, 0, "PO"}, {20, 0, "R"}, {30, 0, "O"}, {30, 12, "PX"},
                {35, 0, "PM"}, {40, 0, "M"}, {40, 13, "X"}, {50, 19, "C"}, {50, 0, "X"}, {60, 0, ""}};
        for (Object[] c : codes) {
            // Each value is boxed as an Integer in the Object table, so it is unboxed to int first
            // and then narrowed to byte. For example {30, 12} gives "PX", and group 60 falls
            // through to an empty code.
            assertEquals(c[2], OrderStatusText.orderStatusCode((byte) (int) (Integer) c[0], (byte) (int) (Integer) c[1]));
        }
        assertEquals("Matched", OrderStatusText.orderStatusName((byte) 15));
        assertEquals("Partial Matched", OrderStatusText.orderStatusDetail((byte) 35, (byte) 0));

        // The first byte chooses a variant of the text: with code 3, group 1 gives trade_status_3
        // and group 2 gives trade_status_3_f. Code 18 has no text, so the result is empty.
        assertEquals(activity.getString(R.string.trade_status_1), TradeStatusStrings.getTradeStatusText(activity, (byte) 0, (byte) 1));
        assertEquals(activity.getString(R.string.trade_status_3), TradeStatusStrings.getTradeStatusText(activity, (byte) 1, (byte) 3));
        assertEquals(activity.getString(R.string.trade_status_3_f), TradeStatusStrings.getTradeStatusText(activity, (byte) 2, (byte) 3));
        assertEquals(activity.getString(R.string.trade_status_200), TradeStatusStrings.getTradeStatusText(activity, (byte) 0, (byte) 200));
        assertEquals("", TradeStatusStrings.getTradeStatusText(activity, (byte) 0, (byte) 18));
    }
}
