/*
 * Writes a portfolio reply holding one 87-byte position list entry and one 108-byte account total,
 * each list led by its own int count, and checks the names BatchCodec.parseBatch gives the fields.
 * The trailing marker byte of the total decides whether limit is kept. The request test pins
 * encodeSingle to a count, the account and empty padding.
 */
package com.teltanor.etrade.th.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.teltanor.etrade.th.data.FixedRecord;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The portfolio reply (0x23300001) as EquityPage and SummaryFunction read it. */
public class BatchCodecTest {

    private static final FixedRecord ACCOUNT = new FixedRecord('I', "A100000", '1', "");

    /** One 87-byte position, then one 108-byte account total with the given marker. */
    private static byte[] reply(char marker) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Position count of 1; the account-total list below carries its own count.
        out.writeInt(1);
        out.write(ACCOUNT.toBytes()); out.write(1);
        out.write(DetailMessageTest.fixed("2330", 20));
        out.writeInt(2000); out.writeInt(1000); out.writeInt(3);
        out.writeLong(1950000); out.writeLong(5);
        out.writeInt(10250); out.writeShort(2); out.writeInt(6);
        out.write('0'); out.write('1'); out.write('B'); out.write(0);
        out.write(DetailMessageTest.fixed("02", 2));
        out.writeInt(1);
        out.write(ACCOUNT.toBytes()); out.write(1);
        out.write(DetailMessageTest.fixed("TOTAL", 20));
        out.write('0'); out.writeInt(1); out.writeInt(2); out.writeInt(3);
        out.writeLong(4); out.writeLong(5); out.writeInt(6); out.writeInt(7);
        out.writeLong(8); out.writeLong(9);
        out.write('A'); out.writeInt(10); out.writeShort(11); out.writeInt(12);
        // Last byte of the total. With 'N' the second test expects limit to decode as 0 although 9
        // was written.
        out.write(marker);
        return bytes.toByteArray();
    }

    @Test
    public void decodesPositionsToTheNamesThePortfolioReads() throws IOException {
        byte[] data = reply('Y');
        // Four-byte count + 87-byte position + four-byte count + 108-byte total; a change to
        // either record size shifts every later offset.
        assertEquals(4 + 87 + 4 + 108, data.length);
        BatchCodec.BatchResult result = BatchCodec.parseBatch(data);
        BatchCodec.PositionEntry p = result.entries.get(0);
        assertEquals(ACCOUNT, p.key);
        assertEquals("2330", p.code);
        assertEquals(2000, p.count);
        assertEquals(1950000, p.value);
        assertEquals(10250, p.rank);
        assertEquals(2, p.lot);
        assertEquals('B', p.sideC);
        assertEquals("02", p.note);
        BatchCodec.AccountEntry a = result.accounts.get(0);
        assertEquals(8, a.balance);
        assertEquals(9, a.limit);
        assertEquals(12, a.stamp);
    }

    @Test
    public void anAccountMarkedNCarriesNoLimit() throws IOException {
        assertEquals(0, BatchCodec.parseBatch(reply('N')).accounts.get(0).limit);
    }

    @Test
    public void requestCarriesTheAccountAndAnEmptySymbol() {
        // Int count 1 (low byte at offset 3), then the 22-byte account from offset 4, then one
        // zero byte and an all-zero 20-byte symbol field: 47 bytes.
        byte[] expected = new byte[4 + 22 + 1 + 20];
        expected[3] = 1;
        System.arraycopy(ACCOUNT.toBytes(), 0, expected, 4, 22);
        assertArrayEquals(expected, BatchCodec.encodeSingle(ACCOUNT));
    }
}
