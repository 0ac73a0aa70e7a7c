/*
 * Decodes a reply holding three sections in a row (order records, details and summaries) and
 * encodes the request for it from an account id, a market, a time string and a date. readHoldings
 * reads each section as a four-byte count followed by that many fixed-size entries. It uses one
 * stream throughout, so each section starts where the previous one stopped. Both methods are
 * static and keep no state.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class HoldingsCodec extends KmmRequest {

    public HoldingsCodec(final Activity activity, final int timeout) {
        super(activity, timeout);
    }

    @Override
    public final int getMode() { return 1; }

    @Override
    public final int getFunctionCode() { return 1076887555; }
    
    
    
    // response specification
    
    public static final class Result {
        /**
         * Each list holds entries in wire order. If the data ends early or an exception is thrown,
         * the current list is cut short and every later list stays empty.
         */
        public List<OrderRecord> orders = new ArrayList<>();
        public List<Detail> details = new ArrayList<>();
        public List<Summary> summaries = new ArrayList<>();
    }
    
    /**
     * One 282-byte entry of the first section, with fields declared in the order they are read.
     */
    public static final class OrderRecord {
        public FixedRecord accountId;
        public byte typeCode;
        public byte statusCode;
        public String name;
        public char market;
        public char category;
        public int quantity;
        public int cost;
        public byte side;
        public int price;
        public int fee;
        public int tax;
        public int total;
        public byte kind;
        public String memo;
        public byte level;
        public int count;
        public String code;
        public String date;
        public CalendarDate owner;
        public byte channel;
        public String region;
        public String description;
        public PreciseDateTime expiry;
        public int serial;
        public PreciseDateTime limit;
        public int volume;
        public byte mark;
        public CalendarDate branch;
        public TimeOfDay extra;
        public byte option;
        public PreciseDateTime time;
    }
    
    /**
     * One 55-byte entry of the second section; its memo is read as four bytes, not twenty.
     */
    public static final class Detail {
        public byte kind;
        public byte flag;
        public String label;
        public CalendarDate ref;
        public TimeOfDay info;
        public byte orderGroup;
        public char grade;
        public int amount;
        public int weight;
        public int rank;
        public char sign;
        public byte side;
        public byte validity;
        public byte cls;
        public String memo;
        public int count;
    }
    
    /**
     * One 37-byte entry of the third section: a 7-byte time value, a 20-byte name, two one-byte
     * codes and two four-byte ints.
     */
    public static final class Summary {
        public PreciseDateTime date;
        public String name;
        public char market;
        public char category;
        public int quantity;
        public int price;
    }
    
    public static Result readHoldings(final byte[] bytes) {
        Result target = new Result();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        try {
            byte[] tmp;
            tmp = new byte[4];
            bais.read(tmp);
            final int aCount = ByteDecoder.readInt(tmp);
            // The loop ends after aCount entries or once the stream is empty. With aCount 2, the
            // orders occupy bytes 4 to 567, so the detail count is read from bytes 568 to 571.
            for (int i = 0; i < aCount && bais.available() > 0; i++) {
                OrderRecord o = new OrderRecord();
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
                bais.read(dat); o.cost = ByteDecoder.readInt(dat);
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
                o.level = (byte) bais.read();
                dat = new byte[4];
                bais.read(dat); o.count = ByteDecoder.readInt(dat);
                dat = new byte[10];
                bais.read(dat); o.code = ByteDecoder.readString(dat, 10);
                dat = new byte[8];
                bais.read(dat); o.date = ByteDecoder.readString(dat, 8);
                dat = new byte[4];
                bais.read(dat); o.owner = new CalendarDate(dat);
                o.channel = (byte) bais.read();
                dat = new byte[4];
                bais.read(dat); o.region = ByteDecoder.readString(dat, 4);
                dat = new byte[120];
                bais.read(dat); o.description = ByteDecoder.readString(dat, 120);
                dat = new byte[7];
                bais.read(dat); o.expiry = new PreciseDateTime(dat);
                dat = new byte[4];
                bais.read(dat); o.serial = ByteDecoder.readInt(dat);
                dat = new byte[7];
                bais.read(dat); o.limit = new PreciseDateTime(dat);
                dat = new byte[4];
                bais.read(dat); o.volume = ByteDecoder.readInt(dat);
                o.mark = (byte) bais.read();
                dat = new byte[4];
                bais.read(dat); o.branch = new CalendarDate(dat);
                dat = new byte[3];
                bais.read(dat); o.extra = new TimeOfDay(dat, 0);
                o.option = (byte) bais.read();
                dat = new byte[7];
                bais.read(dat); o.time = new PreciseDateTime(dat);
                target.orders.add(o);
            }
            // If aCount is lower than the number of orders actually sent, this count is taken from
            // inside the next order entry, and every detail and summary after it is misaligned.
            tmp = new byte[4];
            bais.read(tmp);
            final int bCount = ByteDecoder.readInt(tmp);
            for (int i = 0; i < bCount && bais.available() > 0; i++) {
                Detail o = new Detail();
                byte[] dat;
                o.kind = (byte) bais.read();
                o.flag = (byte) bais.read();
                dat = new byte[20];
                bais.read(dat); o.label = ByteDecoder.readString(dat, 20);
                dat = new byte[4];
                bais.read(dat); o.ref = new CalendarDate(dat);
                dat = new byte[3];
                bais.read(dat); o.info = new TimeOfDay(dat, 0);
                o.orderGroup = (byte) bais.read();
                o.grade = (char) bais.read();
                dat = new byte[4];
                bais.read(dat); o.amount = ByteDecoder.readInt(dat);
                dat = new byte[4];
                bais.read(dat); o.weight = ByteDecoder.readInt(dat);
                dat = new byte[4];
                bais.read(dat); o.rank = ByteDecoder.readInt(dat);
                o.sign = (char) bais.read();
                o.side = (byte) bais.read();
                o.validity = (byte) bais.read();
                o.cls = (byte) bais.read();
                dat = new byte[4];
                bais.read(dat); o.memo = ByteDecoder.readString(dat, 4);
                dat = new byte[4];
                bais.read(dat); o.count = ByteDecoder.readInt(dat);
                target.details.add(o);
            }
            tmp = new byte[4];
            bais.read(tmp);
            final int cCount = ByteDecoder.readInt(tmp);
            // Summaries are the last section; any bytes left after cCount entries are ignored.
            for (int i = 0; i < cCount && bais.available() > 0; i++) {
                Summary o = new Summary();
                byte[] dat;
                dat = new byte[7];
                bais.read(dat); o.date = new PreciseDateTime(dat);
                dat = new byte[20];
                bais.read(dat); o.name = ByteDecoder.readString(dat, 20);
                o.market = (char) bais.read();
                o.category = (char) bais.read();
                dat = new byte[4];
                bais.read(dat); o.quantity = ByteDecoder.readInt(dat);
                dat = new byte[4];
                bais.read(dat); o.price = ByteDecoder.readInt(dat);
                target.summaries.add(o);
            }
        }
        catch (Exception ex) {
            // malformed data: keep what was read so far
        }
        finally {
            try { bais.close(); } catch (Exception ex) { }
        }
        // An exception ends parsing quietly. Complete entries already added are kept, while an
        // entry still being built is dropped, because its add runs last.
        return target;
    }

    
    
    // request specification
    
    public static byte[] writeHolding(final FixedRecord accountId, final String market, final String time, final CalendarDate date) {
        byte[] dat;
        byte[] tmp;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The request is the account id bytes, then a 10-byte market and an 8-byte time, each
            // in the default charset and cut or zero-padded to its width, then the date's own
            // bytes. A market of "AB" becomes 2 bytes plus 8 zeros.
            baos.write(accountId.toBytes());
            dat = new byte[10];
            tmp = market.getBytes();
            System.arraycopy(tmp, 0, dat, 0, Math.min(tmp.length, 10));
            baos.write(dat); // market
            dat = new byte[8];
            tmp = time.getBytes();
            System.arraycopy(tmp, 0, dat, 0, Math.min(tmp.length, 8));
            baos.write(dat); // time
            baos.write(date.toBytes());
        }
        catch (Exception ex) {
            // keep what was written so far
        }
        finally {
            try { baos.close(); } catch (Exception ex) { }
        }
        // A null argument or a failing write stops the output at that point and the partial bytes
        // are returned; a null market leaves only the account id.
        return baos.toByteArray();
    }
    
}
