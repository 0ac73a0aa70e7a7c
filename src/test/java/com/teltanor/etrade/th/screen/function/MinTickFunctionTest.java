/*
 * Feeds MinTickFunction hand-built replies and checks the tick chart it draws. The test writes a
 * minute-bar session and a live tick as raw big-endian bytes. It then hands each one to the
 * listener of the function's private request through reflection, so no network is involved. It
 * polls the main looper until the data lands. Finally it reads the chart's time axis and the
 * per-minute values of line "c1", including the flat fill between bars.
 */
package com.teltanor.etrade.th.screen.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.teltanor.component.chart.ChartData;
import com.teltanor.component.chart.ChartLabel;
import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.etrade.th.records.KmmRequest;
import com.teltanor.etrade.th.screen.FunctionScreen;
import com.teltanor.transport.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tick chart's time axis is one item per minute of the session, with one item for each break,
 * and the session's bars and live ticks land on their minutes, the minutes before them filled flat.
 */
@RunWith(RobolectricTestRunner.class)
public class MinTickFunctionTest {

    /**
     * Arrays.copyOf pads the text's bytes with zero bytes up to size, or cuts them to size. The
     * bytes come from the platform default charset.
     */
    private static byte[] fixed(String text, int size) {
        return Arrays.copyOf(text.getBytes(), size);
    }

    /** The minute bars of ABC (prices with 2 decimals): session 10:00-11:00, break 10:30-10:40. */
    private static byte[] session() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(0);
        out.write(fixed("ABC", 20));
        // DataOutputStream writes ints and shorts big-endian. The shorts 1000 and 1100 carry the
        // 10:00 and 11:00 session bounds named in the doc comment, and 1030 and 1040 later carry
        // the break.
        out.writeInt(10000); out.writeInt(13000); out.writeInt(7000);
        out.writeShort(1000); out.writeShort(1100); out.writeShort(2);
        out.writeInt(0);
        out.write(1);
        out.writeShort(1030); out.writeShort(1040);
        out.writeInt(1);
        // The three time bytes are hour 10, minute 2, second 0. The four prices 10100, 10300,
        // 10000 and 10200 read at two decimals as 101, 103, 100 and 102, the values asserted for
        // 10:02.
        out.write(new byte[] {10, 2, 0});
        out.writeInt(10100); out.writeInt(10300); out.writeInt(10000); out.writeInt(10200);
        out.writeLong(500); out.writeInt(1); out.writeInt(10150);
        return bytes.toByteArray();
    }

    /** A live trade of ABC at 10:05:30 for 104.00. */
    private static byte[] tick() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[22]);
        out.write(0);
        out.write(fixed("ABC", 20));
        out.writeInt(2);
        // Time bytes 10, 5 and 30 put the trade in the 10:05 minute, and 10400 gives the 104.00
        // expected on that bar.
        out.write(new byte[] {10, 5, 30});
        out.writeInt(13000); out.writeInt(7000); out.writeInt(10400); out.writeInt(10250);
        out.writeLong(300); out.writeLong(0);
        out.write(0); out.write(0);
        return bytes.toByteArray();
    }

    /**
     * Reaches into the function's private request field by name, takes that request's private
     * listener, and calls onResult with a Packet wrapping the payload. This is the same entry
     * point a real server reply would use.
     */
    private static void reply(MinTickFunction function, String request, byte[] payload) throws Exception {
        Field requestField = MinTickFunction.class.getDeclaredField(request);
        requestField.setAccessible(true);
        Field listenerField = KmmRequest.class.getDeclaredField("listener");
        listenerField.setAccessible(true);
        KmmRequest.ResponseListener listener = (KmmRequest.ResponseListener) listenerField.get(requestField.get(function));
        listener.onResult(new Packet(0, 0, null, null, 0, 0, payload, "0000"));
    }

    /**
     * Polls up to 500 times, 10 ms apart, which is about five seconds, and runs queued main-looper
     * work between sleeps. A timeout does not fail here; the assertions that follow do.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Searches line "c1" for the entry named after the minute. It returns null when that minute
     * has no data at all.
     */
    private static double[] bar(MinTickFunction function, String minute) {
        for (ChartData data : function.mainChart.getChartLine("c1").data) {
            if (data.name.equals(minute)) {
                return data.values;
            }
        }
        return null;
    }

    @Test
    public void sessionTicksMakeTheTimeAxis() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A minimal screen with no view, no functions and a null callback, which is just enough to
        // construct the function under test.
        FunctionScreen screen = new FunctionScreen(activity, null, null, 2032, null) {
            @Override
            protected View createView() {
                return null;
            }

            @Override
            protected List<ScreenFunction> getFunctions() {
                return null;
            }
        };
        final MinTickFunction function = new MinTickFunction(screen, new FrameLayout(activity));
        function.showStock(new Symbol((byte) 0, "ABC"));

        reply(function, "mainQuoteRequest", session());
        // firstData becomes non-null once the session reply has been processed.
        await(() -> function.firstData != null);

        // 61 minutes from 10:00 to 11:00; the 9 inside the break make one item.
        List<ChartLabel> axis = function.mainChart.getChartItemList();
        // From 10:00 to 11:00 inclusive there are 61 minutes. The break minutes 10:31 to 10:39
        // collapse into one item, giving 61 - 9 + 1 = 53. So index 30 is 10:30, index 31 is the
        // break item, index 32 is 10:40 and index 52 is 11:00. Only some items carry a label
        // value, such as the hour at 10:00 and 11:00.
        assertEquals(53, axis.size());
        assertEquals("10:00", axis.get(0).key);
        assertEquals("10", axis.get(0).value);
        assertNull(axis.get(1).value);
        assertEquals("10:30", axis.get(30).key);
        assertEquals("--XX0-1", axis.get(31).key);
        assertEquals("10:40", axis.get(32).key);
        assertEquals("10:40", axis.get(32).value);
        assertEquals("11:00", axis.get(52).key);
        assertEquals("11", axis.get(52).value);

        assertArrayEquals(new double[] {101, 103, 100, 102}, bar(function, "10:02"), 1e-9);
        // The minutes before the first bar show the reference price.
        assertArrayEquals(new double[] {100, 100, 100, 100}, bar(function, "10:00"), 1e-9);
        // Nothing has arrived after the 10:02 bar yet, so the chart stops there and 10:03 has no
        // entry.
        assertNull(bar(function, "10:03"));

        reply(function, "mainMasterRequest", tick());
        // The tick is handled asynchronously too, so the test waits until the 10:05 bar appears.
        await(() -> bar(function, "10:05") != null);
        assertArrayEquals(new double[] {104, 104, 104, 104}, bar(function, "10:05"), 1e-9);
        // The minutes without trades since the last bar repeat its close.
        assertArrayEquals(new double[] {102, 102, 102, 102}, bar(function, "10:04"), 1e-9);
    }
}
