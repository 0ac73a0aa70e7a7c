/*
 * Writes quote-snapshot records of 363 bytes each behind an int count and checks the field names
 * StockDetailCodec.parse gives them. It also checks that a record cut short is still returned with
 * zeros past the end, and that serialize writes a one-symbol request. Runs of ints numbered 101..,
 * 201.. and 301.. make every assertion show which slot a field comes from.
 */
package com.teltanor.etrade.th.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.teltanor.etrade.th.model.Symbol;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** The quote snapshot (0x50300003) as the watchlist and quote screens read it. */
public class StockDetailCodecTest {

    /** One 363-byte record in read order; the ints of each block count up from 101, 201, 301. */
    private static void record(DataOutputStream out, String code) throws IOException {
        out.write(1);
        out.write(DetailMessageTest.fixed(code, 20));
        // The decoded name joins this field with the next 40-byte field. That is why the second
        // field begins with a space: the expected name is "ALPHA CORP".
        out.write(DetailMessageTest.fixed("ALPHA", 40));
        out.writeInt(1000); out.writeInt(1010); out.writeInt(1110); out.writeInt(909);
        out.writeLong(77);
        out.write(DetailMessageTest.fixed(" CORP", 40));
        // A short (shortCode), an int (typeFlags), a zero byte and then amountExponent 3.
        out.writeShort(2); out.writeInt(0x20002); out.write(0); out.write(3);
        out.write(DetailMessageTest.fixed("AB", 2));
        out.write(DetailMessageTest.fixed("Semiconductors", 40));
        out.write(new byte[] {9, 0, 0});
        // Seven ints 101 to 107: tradeOpenPrice is the first, highPrice the fourth, lowPrice,
        // bidPrice and askPrice the rest.
        for (int i = 101; i <= 107; i++) out.writeInt(i);
        out.writeLong(500); out.writeLong(600);
        out.writeInt(1020); out.writeInt(123456);
        // volume, volumeSide and closeTime are the first long, the byte and the next long; the two
        // later longs and the zero byte are not asserted.
        out.writeLong(40); out.write(1); out.writeLong(9000); out.writeLong(93005); out.writeLong(40); out.write(0);
        // Fourteen ints 201 to 214: lastTradePrice is the first, settlePrice and openInterest the
        // last two.
        for (int i = 201; i <= 214; i++) out.writeInt(i);
        out.writeShort(3); out.writeInt(1015); out.writeInt(2); out.writeInt(1); out.write('A'); out.writeInt(1000);
        out.writeLong(88);
        // Ends the record with four ints 301 to 304, of which eps is the last.
        for (int i = 301; i <= 304; i++) out.writeInt(i);
    }

    @Test
    public void decodesARecordToTheNamesTheScreensRead() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        record(out, "2330");
        // Four-byte count plus one record, so this guards the 363-byte step the codec takes
        // between records.
        assertEquals(4 + 363, bytes.size());
        StockDetailCodec.StockDetail d = StockDetailCodec.parse(bytes.toByteArray()).items.get(0);
        assertEquals(1, d.kind);
        assertEquals("2330", d.codeText);
        assertEquals("ALPHA CORP", d.name);
        assertEquals(1000, d.prevClose);
        assertEquals(1010, d.groupNo);
        assertEquals(1110, d.sessionNo);
        assertEquals(909, d.boardNo);
        assertEquals(77, d.afterHoursVolume);
        assertEquals(2, d.shortCode);
        assertEquals(0x20002, d.typeFlags);
        assertEquals(3, d.amountExponent);
        assertEquals("Semiconductors", d.industryName);
        assertEquals(101, d.tradeOpenPrice);
        assertEquals(104, d.highPrice);
        assertEquals(105, d.lowPrice);
        assertEquals(106, d.bidPrice);
        assertEquals(107, d.askPrice);
        assertEquals(500, d.bidVolume);
        assertEquals(600, d.askVolume);
        assertEquals(1020, d.dealPrice);
        assertEquals(123456, d.amount);
        assertEquals(40, d.volume);
        assertEquals(1, d.volumeSide);
        assertEquals(9000, d.closeTime);
        assertEquals(201, d.lastTradePrice);
        assertEquals(213, d.settlePrice);
        assertEquals(214, d.openInterest);
        assertEquals(3, d.changeDays);
        assertEquals(1015, d.avgPrice);
        assertEquals('A', d.tradingSign);
        assertEquals(88, d.pendingVolume);
        assertEquals(304, d.eps);
    }

    @Test
    public void keepsATruncatedRecordWithZerosPastTheEnd() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        record(out, "2330");
        record(out, "2317");
        // Keeps the first record and, of the second, its kind byte, code, first 40-byte name field
        // and two ints. groupNo (the second int) is therefore read, while boardNo, dealPrice and
        // everything later read as 0.
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), 4 + 363 + 1 + 20 + 40 + 8);
        StockDetailCodec.StockDetailList list = StockDetailCodec.parse(cut);
        assertEquals(2, list.items.size());
        assertEquals("2317", list.items.get(1).codeText);
        assertEquals(1010, list.items.get(1).groupNo);
        assertEquals(0, list.items.get(1).boardNo);
        assertEquals(0, list.items.get(1).dealPrice);
    }

    @Test
    public void requestListsTheSymbol() {
        // Int count 1, market byte 1, then "2330" in a zero-padded 20-byte code field: 4 + 1 + 20
        // = 25 bytes.
        byte[] expected = new byte[25];
        expected[3] = 1;
        expected[4] = 1;
        System.arraycopy("2330".getBytes(), 0, expected, 5, 4);
        assertArrayEquals(expected, StockDetailCodec.serialize(new Symbol((byte) 1, "2330")));
    }
}
