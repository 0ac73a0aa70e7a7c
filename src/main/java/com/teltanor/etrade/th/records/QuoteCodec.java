/*
 * Decodes a two-section quote reply and encodes a request listing account ids. readResponse reads
 * a count and that many 72-byte entries into quotes as Snapshot objects, then a second count and
 * that many 85-byte entries into snapshots as Quote objects. Both sections come from one stream,
 * so the second starts where the first stopped. writeQuote wraps a single id and delegates to
 * writeQuotes, which writes the count and each id's bytes.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class QuoteCodec extends KmmRequest {

    public QuoteCodec(final Activity activity, final int timeout) {
        super(activity, timeout);
    }

    @Override
    public final int getMode() { return 1; }

    @Override
    public final int getFunctionCode() { return 556793857; }
    
    
    
    // response specification
    
    public static final class Response {
        /**
         * quotes holds the Snapshot entries from the first section, and snapshots holds the Quote
         * entries from the second.
         */
        public List<Snapshot> quotes = new ArrayList<>();
        public List<Quote> snapshots = new ArrayList<>();
    }
    
    /**
     * 72 bytes per entry in declaration order: volume is read as an eight-byte long and the other
     * numbers as four-byte ints.
     */
    public static final class Snapshot {
        public FixedRecord accountId;
        public CalendarDate branch;
        public String code;
        public char market;
        public int open;
        public int close;
        public long volume;
        public int high;
        public int low;
        public char flag;
    }
    
    /**
     * 85 bytes per entry in declaration order: volume and turnover are eight-byte longs, and name
     * is an eight-byte string.
     */
    public static final class Quote {
        public FixedRecord accountId;
        public CalendarDate branch;
        public String code;
        public char market;
        public char category;
        public int price;
        public long volume;
        public int high;
        public int low;
        public long turnover;
        public String name;
        public char flag;
    }

    public static Response readResponse(final byte[] bytes) {
        Response target = new Response();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try {
            byte[] tmp;
            tmp = new byte[4];
            bais.read(tmp);
            final int aCount = ByteDecoder.readInt(tmp);
            for (int i = 0; i < aCount && bais.available() > 0; i ++) {
                Snapshot o = new Snapshot();
                byte[] dat;
                dat = new byte[22];
                bais.read(dat); o.accountId = new FixedRecord(dat);
                dat = new byte[4];
                bais.read(dat); o.branch = new CalendarDate(dat);
                dat = new byte[20];
                bais.read(dat); o.code = ByteDecoder.readString(dat, 20);
                o.market = (char) bais.read();
                dat = new byte[4];
                bais.read(dat); o.open = ByteDecoder.readInt(dat);
                dat = new byte[4];
                bais.read(dat); o.close = ByteDecoder.readInt(dat);
                dat = new byte[8];
                bais.read(dat); o.volume = ByteDecoder.readLong(dat);
                dat = new byte[4];
                bais.read(dat); o.high = ByteDecoder.readInt(dat);
                dat = new byte[4];
                bais.read(dat); o.low = ByteDecoder.readInt(dat);
                o.flag = (char) bais.read();
                target.quotes.add(o);
            }
            // This count is read right after the last Snapshot. If aCount is smaller than the
            // entries actually sent, it comes from inside a Snapshot and every Quote after it is
            // misaligned.
            tmp = new byte[4];
            bais.read(tmp);
            final int bCount = ByteDecoder.readInt(tmp);
            for (int i = 0; i < bCount && bais.available() > 0; i ++) {
                Quote o = new Quote();
                byte[] dat;
                dat = new byte[22];
                bais.read(dat); o.accountId = new FixedRecord(dat);
                dat = new byte[4];
                bais.read(dat); o.branch = new CalendarDate(dat);
                dat = new byte[20];
                bais.read(dat); o.code = ByteDecoder.readString(dat, 20);
                o.market = (char) bais.read();
                o.category = (char) bais.read();
                dat = new byte[4];
                bais.read(dat); o.price = ByteDecoder.readInt(dat);
                dat = new byte[8];
                bais.read(dat); o.volume = ByteDecoder.readLong(dat);
                dat = new byte[4];
                bais.read(dat); o.high = ByteDecoder.readInt(dat);
                dat = new byte[4];
                bais.read(dat); o.low = ByteDecoder.readInt(dat);
                dat = new byte[8];
                bais.read(dat); o.turnover = ByteDecoder.readLong(dat);
                dat = new byte[8];
                bais.read(dat); o.name = ByteDecoder.readString(dat, 8);
                o.flag = (char) bais.read();
                target.snapshots.add(o);
            }
        }
        catch (Exception ex) {
            // malformed data: keep what was read so far
        }
        finally {
            try { bais.close(); } catch (Exception ex) { }
        }
        // An exception ends parsing with no signal, leaving the entries already added in place.
        return target;
    }
    
    
    
    // request specification
    
    public static byte[] writeQuote(final FixedRecord accountId) {
        // Gives the same bytes as writeQuotes with a one-element array: the count 1, then the id's
        // bytes.
        return writeQuotes(new FixedRecord[] { accountId });
    }
    
    public static byte[] writeQuotes(final FixedRecord[] array) {
        int i;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            final int count = array.length; // count
            // An empty array yields only the encoded count. A null entry throws inside the loop,
            // and the result then holds the count plus the ids before that entry.
            baos.write(BitUtil.intToBytes(count));
            for (i = 0; i < count; i ++) {
                final FixedRecord o = array[i];
                baos.write(o.toBytes());
            }
        }
        catch (Exception ex) {
            // keep what was written so far
        }
        finally {
            try { baos.close(); } catch (Exception ex) { }
        }
        return baos.toByteArray();
    }
    
}
