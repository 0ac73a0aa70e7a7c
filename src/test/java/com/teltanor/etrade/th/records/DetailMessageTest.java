/*
 * Writes login replies with a result code, message, session key, seven-byte timestamp, a count and
 * a list of 73-byte account entries. It checks the fields DetailMessage.parse returns, including
 * when the list holds fewer entries than declared. fixed() is the zero-padded field writer that
 * the other tests in this package reuse.
 */
package com.teltanor.etrade.th.records;

import static org.junit.Assert.assertEquals;

import com.teltanor.etrade.th.data.FixedRecord;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The login reply (0x10301001) as LoginFunction reads it. */
public class DetailMessageTest {

    /**
     * declared fills the entry-count field, while written sets how many entries (22-byte account,
     * 50-byte holder, flag byte) actually follow, so a reply can claim more than it carries.
     */
    private static byte[] reply(String result, int declared, int written) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(fixed(result, 4));
        out.write(fixed("Welcome", 128));
        out.write(fixed("SESSION-KEY-1", 40));
        out.write(new byte[] {0x07, (byte) 0xE8, 3, 15, 9, 30, 5});
        out.writeInt(7);
        out.writeInt(declared);
        for (int i = 0; i < written; i++) {
            out.write(new FixedRecord('I', "A10000" + i, '1', "").toBytes());
            out.write(fixed("Holder " + i, 50));
            out.write('Y');
        }
        return bytes.toByteArray();
    }

    /**
     * Zero-fills width bytes and copies the text in from the start; text longer than width makes
     * arraycopy throw.
     */
    static byte[] fixed(String text, int width) {
        byte[] field = new byte[width];
        System.arraycopy(text.getBytes(), 0, field, 0, text.length());
        return field;
    }

    @Test
    public void decodesTheFieldsLoginReads() throws IOException {
        DetailMessage.Document reply = DetailMessage.parse(reply("0000", 2, 2));
        assertEquals("0000", reply.name);
        assertEquals("Welcome", reply.symbol);
        assertEquals("SESSION-KEY-1", reply.market);
        assertEquals("2024/03/15 09:30:05", reply.date.toString());
        assertEquals(7, reply.count);
        assertEquals(2, reply.entries.size());
        assertEquals(new FixedRecord('I', "A100001", '1', ""), reply.entries.get(1).account);
        assertEquals("Holder 1", reply.entries.get(1).key);
        assertEquals('Y', reply.entries.get(1).flag);
    }

    @Test
    public void keepsTheResultCodeAndStopsAtTheEndOfATruncatedList() throws IOException {
        // Three declared, one written: parsing keeps the single readable entry without failing,
        // and the non-zero result code "A000" is still returned unchanged.
        DetailMessage.Document reply = DetailMessage.parse(reply("A000", 3, 1));
        assertEquals("A000", reply.name);
        assertEquals(1, reply.entries.size());
        assertEquals("Holder 0", reply.entries.get(0).key);
    }
}
