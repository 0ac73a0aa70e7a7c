/*
 * Builds the request body and decodes the reply for one KmmRequest call with a fixed mode and
 * function code. serialize packs one Entry into 31 bytes: a 4-byte count of 1 and one 27-byte
 * record. parse reads a 4-byte count and then 22-byte records into Symbol objects. It stops early
 * when input runs out or an exception is raised.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PriceRecordCodec extends KmmRequest {

    public PriceRecordCodec(Activity host, int id) {
        super(host, id);
    }

    // --- Data ---
    public static final class Entry {
        /**
         * This is the request-side record. It is written as kind, a 20-byte code, marker, a 2-byte
         * label, then maturity, moneyness and gearing.
         */
        public byte kind = 0;
        public String code = "";
        public char marker = 0;
        public String label = "";
        public byte maturity = 0;
        public byte moneyness = 0;
        public byte gearing = 0;
    }

    public static final class EntryList {
        public List<Symbol> items = new ArrayList<Symbol>();
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 0x5031000C;
    }

    // --- Parser ---
    public static EntryList parse(byte[] data) {
        // Each Symbol takes 22 bytes: type, 20 bytes of text and one suffix byte.
        EntryList result = new EntryList();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            byte[] buf4 = new byte[4];
            stream.read(buf4);
            int count = ByteDecoder.readInt(buf4);
            // The count is only an upper bound: a count of 5 followed by 44 bytes yields 2 items,
            // because available() is 0 after them.
            for (int i = 0; i < count && stream.available() > 0; i++) {
                Symbol item = new Symbol();
                item.type = (byte) stream.read();
                byte[] buf20 = new byte[20];
                stream.read(buf20);
                item.text = ByteDecoder.readString(buf20, 20);
                // At end of stream read() returns -1, which becomes the char U+FFFF here.
                item.suffix = "" + (char) stream.read();
                result.items.add(item);
            }
        } catch (Exception e) { } finally {
            try { stream.close(); } catch (Exception ignore) { }
        }
        return result;
    }

    // --- Serializer ---
    public static byte[] serialize(Entry[] entries) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(BitUtil.intToBytes(1));

            // Only the first entry is written; the count is fixed at 1.
            for (int i = 0; i <= 0; i++) {
                // An empty array makes this index throw, and the catch swallows it, so the result
                // is just the 4-byte count.
                Entry e = entries[i];
                stream.write(e.kind);

                byte[] buf20 = new byte[20];
                byte[] raw = e.code.getBytes();
                // getBytes uses the platform default charset. Longer text is cut at 20 bytes and
                // shorter text is zero-padded, so "ABC" gives 3 bytes and then 17 zeros.
                System.arraycopy(raw, 0, buf20, 0, Math.min(raw.length, 20));
                stream.write(buf20);

                // write(int) keeps only the low 8 bits, so a marker above U+00FF loses its high
                // byte.
                stream.write(e.marker);

                byte[] buf2 = new byte[2];
                byte[] raw2 = e.label.getBytes();
                System.arraycopy(raw2, 0, buf2, 0, Math.min(raw2.length, 2));
                stream.write(buf2);

                stream.write(e.maturity);
                stream.write(e.moneyness);
                stream.write(e.gearing);
            }
        } catch (Exception e) { } finally {
            try { stream.close(); } catch (Exception ignore) { }
        }
        return stream.toByteArray();
    }

}
