/*
 * Checks PositionReportCodec.encode byte for byte against an order request written field by field.
 * It also checks that decode reads a reply's code, message and entries while stopping at the end
 * of a list shorter than its declared count. The expected stream is big-endian through
 * DataOutputStream, and the first two encode arguments become a 10-byte and a 40-byte zero-padded
 * field in front of the order.
 */
package com.teltanor.etrade.th.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.etrade.th.data.FixedRecord;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The equity order request (0x30310001) as OrderBookScreen fills it, and its reply. */
public class PositionReportCodecTest {

    @Test
    public void encodesTheOrderTheServerReads() throws IOException {
        FixedRecord account = new FixedRecord('S', "A100000", '1', "");
        PositionReportCodec.OrderRequest r = new PositionReportCodec.OrderRequest();
        r.orderNo = 5; r.type = 3; r.productCode = account; r.market = 1; r.symbol = "2330";
        r.oddLot = 1; r.priceFlag = 'B'; r.price = 2000; r.stopPrice = 1025; r.separator = '2';
        r.tradeType = 0; r.validity = 1; r.quantity = 500; r.currency = "04";
        r.account = "K0001"; r.accountSuffix = "W0001"; r.amountValue = new CalendarDate(2024, 3, 15);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(DetailMessageTest.fixed("1234", 10));
        out.write(DetailMessageTest.fixed("SESSION-KEY-1", 40));
        // The expected stream puts an int 1 before the order, although no OrderRequest field sets
        // it.
        out.writeInt(1);
        out.writeInt(5); out.write(3); out.write(account.toBytes()); out.write(1);
        out.write(DetailMessageTest.fixed("2330", 20));
        out.write(1); out.write('B'); out.writeInt(2000); out.writeInt(1025); out.write('2');
        // A single space byte follows quantity and is not taken from the request, so encode has to
        // supply it.
        out.write(0); out.write(1); out.writeInt(500); out.write(' ');
        out.write(DetailMessageTest.fixed("04", 2));
        out.write(DetailMessageTest.fixed("K0001", 10));
        out.write(DetailMessageTest.fixed("W0001", 8));
        // CalendarDate(2024, 3, 15) is expected as a two-byte year followed by month and day.
        out.write(new byte[] {0x07, (byte) 0xE8, 3, 15});
        assertArrayEquals(bytes.toByteArray(), PositionReportCodec.encode("1234", "SESSION-KEY-1", r));
    }

    @Test
    public void decodesTheReplyAndStopsAtTheEndOfATruncatedList() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(DetailMessageTest.fixed("E012", 4));
        out.write(DetailMessageTest.fixed("Price out of range", 50));
        // Declares three entries but writes only one: an int, a 10-byte name and a four-byte date.
        // decode must keep that one and stop at the end of the data.
        out.writeInt(3);
        out.writeInt(5);
        out.write(DetailMessageTest.fixed("K0009", 10));
        out.write(new byte[] {0x07, (byte) 0xE8, 3, 15});
        PositionReportCodec.ReportData reply = PositionReportCodec.decode(bytes.toByteArray());
        assertEquals("E012", reply.title);
        assertEquals("Price out of range", reply.subtitle);
        assertEquals(1, reply.entries.size());
        assertEquals("K0009", reply.entries.get(0).name);
        assertEquals("2024/03/15", reply.entries.get(0).value.toString());
    }
}
