/*
 * Builds order-book replies byte by byte through DataOutputStream, so every int is big-endian,
 * then checks that AccountInfoCodec.readRecords maps each 271-byte order to its Record fields. It
 * also checks that a reply cut inside an order still yields that order, with zeros past the end,
 * and that writeRecords produces the expected request bytes. order() must write the fields in
 * exactly the sequence the decoder reads them, and reply() puts the four-byte order count in
 * front.
 */
package com.teltanor.etrade.th.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.teltanor.etrade.th.data.FixedRecord;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/** The order-book reply (0x40300002) as OrderBookScreen reads it. */
public class AccountInfoCodecTest {

    /**
     * Opens every order through its 22-byte toBytes() form and is compared back through equals, so
     * writer and assertions share one value.
     */
    private static final FixedRecord ACCOUNT = new FixedRecord('S', "A100000", '1', "");

    /** One 271-byte order in read order. */
    private static void order(DataOutputStream out, String orderNo) throws IOException {
        out.write(ACCOUNT.toBytes());
        out.write(1); out.write(0);
        out.write(DetailMessageTest.fixed("2330", 20));
        out.write('B'); out.write('0');
        out.writeInt(10250); out.writeInt(2); out.write(0);
        out.writeInt(500); out.writeInt(2000); out.writeInt(300); out.writeInt(200);
        out.write(1);
        out.write(DetailMessageTest.fixed("memo", 20));
        out.write('3'); out.writeInt(20240315);
        out.write(DetailMessageTest.fixed(orderNo, 10));
        out.write(DetailMessageTest.fixed("W0001", 8));
        // Seven-byte date-time: a two-byte year, then month, day, hour, minute and second. The
        // four-byte dates are the first four of these, which is why branch reads as 2024/03/15 and
        // expiry as 2024/03/15 13:30:00.
        out.write(new byte[] {0x07, (byte) 0xE8, 3, 15, 9, 30, 5});
        out.write(new byte[] {0x07, (byte) 0xE8, 3, 15});
        out.write(4); out.write(5);
        out.write(DetailMessageTest.fixed("TW", 4));
        out.write(DetailMessageTest.fixed("Filled in part", 120));
        out.write(new byte[] {0x07, (byte) 0xE8, 3, 16});
        out.write(new byte[] {10, 0, 0});
        out.write(6); out.writeInt(77);
        out.write(new byte[] {0x07, (byte) 0xE8, 3, 15, 13, 30, 0});
    }

    private static byte[] reply(int count, String... orderNos) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        for (String orderNo : orderNos) order(out, orderNo);
        return bytes.toByteArray();
    }

    @Test
    public void decodesOrdersToTheNamesTheOrderBookReads() throws IOException {
        byte[] data = reply(2, "K0001", "K0002");
        // The result is a four-byte count plus two orders. If order() stops writing exactly 271
        // bytes, this fails before any field offset is trusted.
        assertEquals(4 + 2 * 271, data.length);
        // Reading the second order proves the decoder steps exactly 271 bytes past the first.
        AccountInfoCodec.Record o = AccountInfoCodec.readRecords(data).records.get(1);
        assertEquals(ACCOUNT, o.accountId);
        assertEquals("2330", o.name);
        assertEquals('B', o.market);
        assertEquals(10250, o.quantity);
        assertEquals(2, o.orderCondition);
        assertEquals(500, o.price);
        assertEquals(2000, o.fee);
        assertEquals(300, o.tax);
        assertEquals(200, o.total);
        assertEquals("memo", o.memo);
        assertEquals("K0002", o.code);
        assertEquals("W0001", o.date);
        assertEquals("2024/03/15", o.branch.toString());
        assertEquals("Filled in part", o.description);
        assertEquals(77, o.serial);
        assertEquals("2024/03/15 13:30:00", o.expiry.toString());
    }

    @Test
    public void keepsATruncatedOrderWithZerosPastTheEnd() throws IOException {
        // Keeps the count, the whole first order and 22+2+20+2+4 bytes of the second, which ends
        // right after its quantity. Quantity still decodes, while price and code, lying past the
        // end, come back as 0 and empty.
        byte[] data = Arrays.copyOf(reply(2, "K0001", "K0002"), 4 + 271 + 22 + 2 + 20 + 2 + 4);
        AccountInfoCodec.RecordList list = AccountInfoCodec.readRecords(data);
        assertEquals(2, list.records.size());
        assertEquals(10250, list.records.get(1).quantity);
        assertEquals(0, list.records.get(1).price);
        assertEquals("", list.records.get(1).code);
    }

    @Test
    public void requestCarriesTheBranchAndAccounts() {
        byte[] body = AccountInfoCodec.writeRecords("2330", Collections.singletonList(ACCOUNT));
        // Two zero bytes, then "2330" in a 20-byte field at offset 2, then a four-byte account
        // count whose low byte at offset 25 is 1, then the 22-byte account at offset 26.
        byte[] expected = new byte[2 + 20 + 4 + 22];
        System.arraycopy("2330".getBytes(), 0, expected, 2, 4);
        expected[25] = 1;
        System.arraycopy(ACCOUNT.toBytes(), 0, expected, 26, 22);
        assertArrayEquals(expected, body);
    }
}
