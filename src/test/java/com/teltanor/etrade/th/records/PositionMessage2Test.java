package com.teltanor.etrade.th.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.teltanor.etrade.th.model.Symbol;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** The quote push (0xA0000005) as the quote screens read it. */
public class PositionMessage2Test {

    /** 22-byte key, market, 20-byte code, then the 92-byte body. */
    private static byte[] push(int flag) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(DetailMessageTest.fixed("\u00012330", 22));
        out.write(1);
        out.write(DetailMessageTest.fixed("2330", 20));
        out.writeInt(1000); out.writeInt(1050); out.writeInt(990); out.writeInt(1019); out.writeInt(1021);
        out.writeLong(500); out.writeLong(600);
        out.writeInt(1020); out.writeInt(123456);
        out.writeLong((1L << 62) | 40); out.writeLong(9000); out.writeLong(11); out.writeLong(12);
        out.write(flag);
        out.writeInt(1015); out.writeInt(13); out.writeInt(14);
        out.write(2); out.write(3); out.write(4);
        return bytes.toByteArray();
    }

    @Test
    public void decodesTheTickToTheNamesTheScreensRead() throws IOException {
        byte[] data = push(0);
        assertEquals(43 + 92, data.length);
        PositionMessage2.PositionRecord r = PositionMessage2.decode(data);
        assertEquals(1, r.type);
        assertEquals("2330", r.orderNo);
        assertEquals(0, r.flag);
        assertEquals(1000, r.price);
        assertEquals(1050, r.volume);
        assertEquals(990, r.bid);
        assertEquals(1019, r.bidPrice);
        assertEquals(1021, r.askPrice);
        assertEquals(500, r.bidVolume);
        assertEquals(600, r.askVolume);
        assertEquals(1020, r.count);
        assertEquals(123456, r.flags);
        assertEquals(40, r.packedVolume & 0x3FFFFFFFFFFFFFFFL);
        assertEquals(1, r.packedVolume >>> 62);
        assertEquals(9000, r.high);
        assertEquals(1015, r.unitCount);
        assertEquals(4, r.side);
    }

    @Test
    public void aShortPushLeavesTheMissingFieldsZero() throws IOException {
        PositionMessage2.PositionRecord r = PositionMessage2.decode(Arrays.copyOf(push(-1), 43 + 8));
        assertEquals("2330", r.orderNo);
        assertEquals(1050, r.volume);
        assertEquals(0, r.count);
        assertEquals(0, r.high);
    }

    @Test
    public void subscribeListsTheKey() {
        byte[] expected = new byte[26];
        expected[3] = 1;
        expected[4] = 1;
        System.arraycopy("2330".getBytes(), 0, expected, 5, 4);
        assertArrayEquals(expected, PositionMessage2.encode(new Symbol((byte) 1, "2330")));
    }
}
