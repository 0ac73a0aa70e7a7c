/*
 * Encodes the request and decodes the reply for one KmmRequest type whose mode is 1. On the reply
 * side, readRecords reads a four-byte count and then passes the same stream to readRecord once per
 * entry, so each record starts exactly where the previous one ended. On the request side,
 * writeRecords builds a byte array from a branch string and a list of FixedRecord values. Both
 * directions are static and keep no state.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AccountInfoCodec extends KmmRequest {

    public AccountInfoCodec(final Activity activity, final int timeout) {
        super(activity, timeout);
    }

    @Override
    public final int getMode() { return 1; }

    @Override
    public final int getFunctionCode() { return 1076887554; }
    
    
    
    // response specification
    
    public static final class Record {
        
        /**
         * Filled in wire order by readRecord: a byte or char field takes one byte, an int takes
         * four, and strings and date types take the width passed at their read.
         */
        public FixedRecord accountId;
        public byte typeCode;
        public byte statusCode;
        public String name;
        public char market;
        public char category;
        public int quantity;
        public int orderCondition;
        public byte side;
        public int price;
        public int fee;
        public int tax;
        public int total;
        public byte kind;
        public String memo;
        public char level;
        public int count;
        public String code;
        public String date;
        public PreciseDateTime time;
        public CalendarDate branch;
        public byte channel;
        public byte mode;
        public String region;
        public String description;
        public CalendarDate owner;
        public TimeOfDay extra;
        public byte option;
        public int serial;
        public PreciseDateTime expiry;
        
        @Override
        public final boolean equals(final Object other) {
            // Expects other to be a non-null Record with non-null fields. Because && binds tighter
            // than ||, records match when account id and branch agree and then either both have
            // the same non-empty code or, failing that, the same date that is neither empty nor
            // "0". Two records with empty codes and dates "0" never match, even when their ids are
            // equal.
            final Record o = (Record) other;
            return (
                accountId.equals(o.accountId) && branch.equals(o.branch) &&
                (!code.equals("") && code.equals(o.code) || !date.equals("") && !date.equals("0") && date.equals(o.date))
            );
        }
        
        @Override
        public final int hashCode() {
            // A constant keeps hashCode consistent with equals, whichever fields equals uses, but
            // it puts every record in the same hash bucket, so lookups rest on equals alone.
            return (
                0
            );
        }
        
    }

    public static final class RecordList {
        public List<Record> records = new ArrayList<>();
    }

    /**
     * Reads one record of 271 bytes in wire order; each field's offset is the sum of the widths
     * before it, so no read may be moved, resized or removed without the matching change on the
     * other side.
     */
    public static Record readRecord(final ByteArrayInputStream bais) throws IOException {
        
        Record o = new Record();
        byte[] dat;
        
        dat = new byte[22];
        bais.read(dat); o.accountId = new FixedRecord(dat);
        o.typeCode = (byte) bais.read();
        o.statusCode = (byte) bais.read();
        dat = new byte[20];
        bais.read(dat); o.name = ByteDecoder.readString(dat, 20);
        o.market = (char) bais.read();
        o.category = (char) bais.read();
        dat = new byte[4];
        bais.read(dat); o.quantity = ByteDecoder.readInt(dat);
        dat = new byte[4];
        bais.read(dat); o.orderCondition = ByteDecoder.readInt(dat);
        o.side = (byte) bais.read();
        dat = new byte[4];
        bais.read(dat); o.price = ByteDecoder.readInt(dat);
        dat = new byte[4];
        bais.read(dat); o.fee = ByteDecoder.readInt(dat);
        dat = new byte[4];
        bais.read(dat); o.tax = ByteDecoder.readInt(dat);
        dat = new byte[4];
        bais.read(dat); o.total = ByteDecoder.readInt(dat);
        o.kind = (byte) bais.read();
        dat = new byte[20];
        bais.read(dat); o.memo = ByteDecoder.readString(dat, 20);
        o.level = (char) bais.read();
        dat = new byte[4];
        bais.read(dat); o.count = ByteDecoder.readInt(dat);
        dat = new byte[10];
        bais.read(dat); o.code = ByteDecoder.readString(dat, 10);
        dat = new byte[8];
        bais.read(dat); o.date = ByteDecoder.readString(dat, 8);
        dat = new byte[7];
        bais.read(dat); o.time = new PreciseDateTime(dat);
        dat = new byte[4];
        bais.read(dat); o.branch = new CalendarDate(dat);
        o.channel = (byte) bais.read();
        o.mode = (byte) bais.read();
        dat = new byte[4];
        bais.read(dat); o.region = ByteDecoder.readString(dat, 4);
        dat = new byte[120];
        bais.read(dat); o.description = ByteDecoder.readString(dat, 120);
        dat = new byte[4];
        bais.read(dat); o.owner = new CalendarDate(dat);
        dat = new byte[3];
        bais.read(dat); o.extra = new TimeOfDay(dat, 0);
        o.option = (byte) bais.read();
        dat = new byte[4];
        bais.read(dat); o.serial = ByteDecoder.readInt(dat);
        dat = new byte[7];
        bais.read(dat); o.expiry = new PreciseDateTime(dat);
        
        return o;
        
    }

    public static RecordList readRecords(final byte[] dat) {
        RecordList target = new RecordList();
        ByteArrayInputStream bais = new ByteArrayInputStream(dat);
        try {
            byte[] tmp;
            tmp = new byte[4];
            // The loop also stops when the stream is empty. With a count of 3 and 300 bytes after
            // it, the first record takes 271 bytes and the second is built from the remaining 29
            // plus empty reads, unless a decoder throws. No third record is attempted.
            bais.read(tmp); final int count = ByteDecoder.readInt(tmp);
            for (int i = 0; i < count && bais.available() > 0; i++) {
                final Record o = readRecord(bais);
                target.records.add(o);
            }
        }
        catch (Exception ex) {
            // malformed data: keep what was read so far
        }
        finally {
            try { bais.close(); } catch (Exception ex) { }
        }
        // An exception ends parsing silently, so the caller gets the records completed before it
        // and cannot tell a short reply from a full one.
        return target;
    }
    
    
    
    // request specification
    
    public static byte[] writeRecords(final String branch, final List<FixedRecord> records) {
        int i;
        byte[] dat;
        byte[] tmp;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(0);
            baos.write(0);
            dat = new byte[20];
            // getBytes uses the platform default charset, and the result is cut to 20 bytes or
            // zero-padded, so "B01" becomes three bytes followed by 17 zeros.
            tmp = branch.getBytes();
            System.arraycopy(tmp, 0, dat, 0, Math.min(tmp.length, 20));
            baos.write(dat);
            final int count = records.size(); // count
            tmp = BitUtil.intToBytes(count);
            baos.write(tmp);
            for (i = 0; i < count; i++) {
                final FixedRecord rec = records.get(i);
                baos.write(rec.toBytes());
            }
        }
        catch (Exception ex) {
            // keep what was written so far
        }
        finally {
            try { baos.close(); } catch (Exception ex) { }
        }
        // If branch or records is null, or a write throws, the exception is swallowed and the
        // bytes written so far are returned. A null branch yields just the two leading zero bytes.
        return baos.toByteArray();
    }
    
}
