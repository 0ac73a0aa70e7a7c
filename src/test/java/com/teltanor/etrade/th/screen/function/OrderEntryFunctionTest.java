/*
 * Tests order entry on its own function with one account and one stock quote in place. The static
 * helpers steppedPrice and steppedVolume move a value by one price tick or one lot, but never past
 * the ceiling or floor. Submitting the form checks volume, PIN, price range and lot size in that
 * order, and each failure shows an alert dialog. The iceberg and stop-condition listeners run
 * their own checks. newEquityOrder, encoded by PositionReportCodec, produces request bytes whose
 * layout is read back field by field.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltanor.etrade.th.MainActivity;
import com.teltanor.etrade.th.R;
import com.teltanor.etrade.th.ScreenCallback;
import com.teltanor.etrade.th.ScreenRegistry2;
import com.teltanor.etrade.th.common.SessionState;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.CodeTablePacket;
import com.teltanor.etrade.th.records.DetailMessage;
import com.teltanor.etrade.th.records.IndexRecord;
import com.teltanor.etrade.th.records.OrderRecordCodec;
import com.teltanor.etrade.th.records.PositionReportCodec;
import com.teltanor.etrade.th.screen.PlaceholderScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/** Order entry (1000): stepping, the checks made before an order goes out, and the request bytes. */
@RunWith(RobolectricTestRunner.class)
public class OrderEntryFunctionTest {
    private Activity activity;
    private OrderEntryFunction entry;
    private View view;

    @Before
    public void setUp() {
        SessionState.getInstance().activity = Robolectric.buildActivity(MainActivity.class).get();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetailMessage.Entry account = new DetailMessage.Entry();
        account.account = new FixedRecord('S', "1234567", '1', "");
        // One account sits in the session list, so the form has an account to place orders for.
        SessionState.getInstance().items = new ArrayList<>(Arrays.asList(account));
        SessionState.getInstance().query = "";
        SessionState.getInstance().codeTable = new CodeTablePacket.Table();
        ScreenCallback host = (ScreenCallback) Proxy.newProxyInstance(ScreenCallback.class.getClassLoader(),
                new Class<?>[] {ScreenCallback.class}, (proxy, method, args) -> null);
        PlaceholderScreen screen = new PlaceholderScreen(activity, host, ScreenRegistry2.Screen.S1000, 0, new FrameLayout(activity));
        entry = new OrderEntryFunction(screen, new FrameLayout(activity));
        // notifyScreenChanged builds the form; submit finds its price, PIN and submit views inside
        // the returned view.
        view = entry.notifyScreenChanged();
        entry.selectedStock = new Symbol((byte) 0, "PTT");
        // With two decimals the quote reads lot 100, ceiling 5.20, floor 2.80 and last 4.00. These
        // bounds appear in the error messages below.
        entry.currentQuote = quote(100, 520, 280, 400);
    }

    private static OrderRecordCodec.OrderEntry quote(int lot, int ceiling, int floor, int last) {
        OrderRecordCodec.OrderEntry quote = new OrderRecordCodec.OrderEntry();
        quote.lotSize = (short) lot;
        quote.decimals = 2;
        quote.ceilingPrice = ceiling;
        quote.floorPrice = floor;
        quote.lastPrice = last;
        return quote;
    }

    /**
     * One tick band: offset is the price boundary and size is the step, written in the units the
     * existing comment on the table describes.
     */
    private static IndexRecord.IndexEntry band(int offset, int size) {
        IndexRecord.IndexEntry band = new IndexRecord.IndexEntry();
        band.offset = offset;
        band.size = size;
        return band;
    }

    /** Whether the latest dialog shows the text. */
    private static boolean shows(String text) {
        // Only the most recent alert dialog is inspected, so each submit must raise its own dialog
        // for the next check to pass.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text);
    }

    /**
     * A depth-first search of the view tree for a TextView whose text equals the wanted string
     * exactly. contentEquals also accepts styled CharSequence text.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (contains(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private void submit(String price, String volume, String pin) {
        ((EditText) view.findViewById(R.id.et_price)).setText(price);
        entry.volumeInput.setText(volume);
        ((EditText) view.findViewById(R.id.et_pincode)).setText(pin);
        view.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void priceStepsByTickAndVolumeByLotWithinBounds() {
        IndexRecord.IndexTable bands = new IndexRecord.IndexTable();
        // tick 0.01 below 2, 0.02 below 5, 0.05 from 5
        bands.entriesByExchange.put((byte) 0, Arrays.asList(band(20000, 100), band(50000, 200), band(100000, 500)));
        SessionState.getInstance().balanceFilter = bands;
        OrderRecordCodec.OrderEntry quote = quote(100, 520, 280, 400);

        // From 4.00 the 0.02 band applies, giving 4.02. A step up from the 5.20 ceiling stays at
        // 5.20, a step down from the 2.80 floor stays at 2.80, and an empty field starts at the
        // last price, 4.00.
        assertEquals("4.02", OrderEntryFunction.steppedPrice("4.00", (byte) 0, quote, true));
        assertEquals("5.20", OrderEntryFunction.steppedPrice("5.20", (byte) 0, quote, true));
        assertEquals("2.80", OrderEntryFunction.steppedPrice("2.80", (byte) 0, quote, false));
        assertEquals("4.00", OrderEntryFunction.steppedPrice("", (byte) 0, quote, true));

        // An empty field steps up to one lot, 100. 150 moves to the next multiple, 200 up or 100
        // down. Stepping 100 down would go below one lot, so the field is cleared.
        assertEquals("100", OrderEntryFunction.steppedVolume("", 100, true));
        assertEquals("200", OrderEntryFunction.steppedVolume("150", 100, true));
        assertEquals("100", OrderEntryFunction.steppedVolume("150", 100, false));
        assertEquals("", OrderEntryFunction.steppedVolume("100", 100, false));
    }

    @Test
    public void orderFormIsCheckedBeforeSending() {
        // The checks run in this order: empty volume, empty PIN, a price of 6.00 above the 5.20
        // ceiling, then a volume of 150 that is not a multiple of the 100 lot.
        submit("3.00", "", "1111");
        assertTrue(shows(activity.getString(R.string.error_empty_vol)));
        submit("3.00", "100", "");
        assertTrue(shows(activity.getString(R.string.error_empty_pin)));
        submit("6.00", "100", "1111");
        assertTrue(shows(activity.getString(R.string.error_price, "2.80", "5.20")));
        submit("3.00", "150", "1111");
        // The lot is formatted as a short here so that the expected text is built with the same
        // argument type as the message the function shows.
        assertTrue(shows(activity.getString(R.string.error_vol, (short) 100)));
    }

    @Test
    public void icebergAndStopAreCheckedBeforeSending() {
        EditText iceberg = new EditText(activity);
        RadioButton ioc = new RadioButton(activity);
        // Each value runs against a volume of 20000. 50 gives error_iceberg3, 30000 is above the
        // volume and gives error_iceberg, and 100 gives error_iceberg5.
        IcebergConfirmListener confirmIceberg = new IcebergConfirmListener(entry, iceberg, ioc, new RadioButton(activity));
        entry.volumeInput.setText("20000");
        iceberg.setText("50");
        confirmIceberg.onClick(null);
        assertTrue(shows(activity.getString(R.string.error_iceberg3)));
        iceberg.setText("30000");
        confirmIceberg.onClick(null);
        assertTrue(shows(activity.getString(R.string.error_iceberg)));
        iceberg.setText("100");
        confirmIceberg.onClick(null);
        assertTrue(shows(activity.getString(R.string.error_iceberg5)));

        // A fresh stop condition has no symbol, so the symbol is reported missing first. After a
        // symbol is set, the missing price is reported next.
        OrderEntryFunction.StopCondition stop = new OrderEntryFunction.StopCondition();
        StopConditionConfirmListener confirmStop = new StopConditionConfirmListener(entry, new TextView(activity), stop,
                new EditText(activity));
        confirmStop.onClick(null);
        assertTrue(shows(activity.getString(R.string.error_empty_stop_symbol)));
        stop.stock = new Symbol((byte) 0, "SET50");
        confirmStop.onClick(null);
        assertTrue(shows(activity.getString(R.string.error_empty_stop_price)));
    }

    @Test
    public void buyAndSellRequestBytes() {
        FixedRecord account = new FixedRecord('S', "1234567", '1', "");
        Symbol ptt = new Symbol((byte) 0, "PTT");
        // Buy and sell orders built from the same arguments differ only in the side character.
        byte[] buy = PositionReportCodec.encode("1111", "KEY", OrderEntryFunction.newEquityOrder(account, ptt, 'B',
                (byte) 0, 35.25, 300, 100, 0, (byte) 0, false));
        byte[] sell = PositionReportCodec.encode("1111", "KEY", OrderEntryFunction.newEquityOrder(account, ptt, 'S',
                (byte) 0, 35.25, 300, 100, 0, (byte) 0, false));

        // 10-byte PIN, 40-byte session key, count, then one 90-byte order
        assertEquals(54 + 90, buy.length);
        // The order starts at byte 54, after the 10-byte PIN, the 40-byte key and a 4-byte count.
        // ByteBuffer reads big-endian, matching how the fields were written.
        ByteBuffer order = ByteBuffer.wrap(buy, 54, 90);
        assertEquals(0, order.getInt());
        assertEquals(1, order.get());
        byte[] accountBytes = new byte[22];
        order.get(accountBytes);
        assertArrayEquals(account.toBytes(), accountBytes);
        assertEquals(0, order.get());
        byte[] symbol = new byte[20];
        order.get(symbol);
        assertEquals("PTT", new String(symbol).trim());
        assertEquals(0, order.get());
        assertEquals('B', order.get());
        assertEquals(300, order.getInt());
        // The price 35.25 is written as the int 3525, scaled by 100.
        assertEquals(3525, order.getInt());
        assertEquals(' ', order.get());
        assertEquals(0, order.get());
        assertEquals(0, order.get());
        assertEquals(300, order.getInt());

        // The side byte sits at offset 54 + 49: the int, one byte, the 22-byte account, one byte,
        // the 20-byte symbol and one more byte come before it. Once that byte is set to 'S', the
        // buy request must match the sell request byte for byte.
        buy[54 + 4 + 1 + 22 + 1 + 20 + 1] = 'S';
        assertArrayEquals(buy, sell);
    }
}
