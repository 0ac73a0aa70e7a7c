/*
 * Encodes a symbol array into a request body and decodes the reply into StockInfo records for a
 * KmmRequest with a fixed mode and function code. serialize writes a 4-byte count and then a
 * 21-byte record per symbol: its type byte and its text in 20 bytes. parse reads a 4-byte count
 * and then fixed 188-byte records, read strictly in wire order with fields of 1, 2, 4, 8, 10 and
 * 20 bytes. Parsing ends at the count, at the end of input or on the first exception, and returns
 * the records completed so far.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class StockInfoCodec extends KmmRequest {

    public StockInfoCodec(Activity host, int id) {
        super(host, id);
    }

    // --- Output Data ---
    public static final class StockInfo {
        /**
         * Only parse fills these fields. priceValue and buyPrice hold CalendarDate objects built
         * from 4 raw bytes, not ints.
         */
        public byte marketType;
        public String symbol;
        public char tradeFlag;
        public int openPrice;
        public int highPrice;
        public int lowPrice;
        public int lastPrice;
        public short dayFlag;
        public int refPrice;
        public int upperBound;
        public long volumeTotal;
        public int changeAmount;
        public byte statusCode;
        public String name;
        public String fullName;
        public byte currency;
        public String category;
        public int bid1;
        public int ask1;
        public int bidVol1;
        public short exchangeCode;
        public int askVol1;
        public int lastVolume;
        public long dayVolume;
        public long dayAmount;
        public int margin;
        public int priorClose;
        public int priorVolume;
        public CalendarDate priceValue;
        public int tradeCount;
        public long totalAmount;
        public CalendarDate buyPrice;
        public long turnover;
        public int bidQty;
        public int askQty;
        public int highLimit;
        public int lowLimit;
    }

    public static final class StockInfoList {
        public List<StockInfo> items = new ArrayList<StockInfo>();
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 0x5031000E;
    }

    // --- Parser ---
    public static StockInfoList parse(byte[] data) {
        // The list starts empty, so an exception before the first record completes still returns a
        // non-null, empty list.
        StockInfoList result = new StockInfoList();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            byte[] buf4 = new byte[4];
            stream.read(buf4);
            int count = ByteDecoder.readInt(buf4);
            // Each pass consumes 188 bytes. A count of 2 followed by exactly 188 bytes yields one
            // full record, after which available() is 0 and the loop stops.
            for (int i = 0; i < count && stream.available() > 0; i++) {
                StockInfo item = new StockInfo();
                item.marketType = (byte) stream.read();
                byte[] buf20 = new byte[20];
                stream.read(buf20);
                item.symbol = ByteDecoder.readString(buf20, 20);
                // An end-of-stream -1 becomes U+FFFF here.
                item.tradeFlag = (char) stream.read();
                byte[] buf4a = new byte[4];
                stream.read(buf4a);
                item.openPrice = ByteDecoder.readInt(buf4a);
                byte[] buf4b = new byte[4];
                stream.read(buf4b);
                item.highPrice = ByteDecoder.readInt(buf4b);
                byte[] buf4c = new byte[4];
                stream.read(buf4c);
                item.lowPrice = ByteDecoder.readInt(buf4c);
                byte[] buf4d = new byte[4];
                stream.read(buf4d);
                item.lastPrice = ByteDecoder.readInt(buf4d);
                byte[] buf2 = new byte[2];
                stream.read(buf2);
                item.dayFlag = ByteDecoder.readShort(buf2);
                byte[] buf4e = new byte[4];
                stream.read(buf4e);
                item.refPrice = ByteDecoder.readInt(buf4e);
                byte[] buf4f = new byte[4];
                stream.read(buf4f);
                item.upperBound = ByteDecoder.readInt(buf4f);
                byte[] buf8 = new byte[8];
                stream.read(buf8);
                item.volumeTotal = ByteDecoder.readLong(buf8);
                byte[] buf4g = new byte[4];
                stream.read(buf4g);
                item.changeAmount = ByteDecoder.readInt(buf4g);
                item.statusCode = (byte) stream.read();
                byte[] buf2a = new byte[2];
                stream.read(buf2a);
                // name is a 2-byte field at offset 61, and fullName takes the next 10 bytes.
                // Together they sit between statusCode at offset 60 and currency at offset 73.
                item.name = ByteDecoder.readString(buf2a, 2);
                byte[] buf10 = new byte[10];
                stream.read(buf10);
                item.fullName = ByteDecoder.readString(buf10, 10);
                item.currency = (byte) stream.read();
                byte[] buf20a = new byte[20];
                stream.read(buf20a);
                item.category = ByteDecoder.readString(buf20a, 20);
                byte[] buf4h = new byte[4];
                stream.read(buf4h);
                item.bid1 = ByteDecoder.readInt(buf4h);
                byte[] buf4i = new byte[4];
                stream.read(buf4i);
                item.ask1 = ByteDecoder.readInt(buf4i);
                byte[] buf4j = new byte[4];
                stream.read(buf4j);
                item.bidVol1 = ByteDecoder.readInt(buf4j);
                byte[] buf2b = new byte[2];
                stream.read(buf2b);
                // exchangeCode sits between bidVol1 and askVol1, so the bid and ask volume fields
                // are not adjacent on the wire.
                item.exchangeCode = ByteDecoder.readShort(buf2b);
                byte[] buf4k = new byte[4];
                stream.read(buf4k);
                item.askVol1 = ByteDecoder.readInt(buf4k);
                byte[] buf4l = new byte[4];
                stream.read(buf4l);
                item.lastVolume = ByteDecoder.readInt(buf4l);
                byte[] buf8a = new byte[8];
                stream.read(buf8a);
                item.dayVolume = ByteDecoder.readLong(buf8a);
                byte[] buf8b = new byte[8];
                stream.read(buf8b);
                item.dayAmount = ByteDecoder.readLong(buf8b);
                byte[] buf4m = new byte[4];
                stream.read(buf4m);
                item.margin = ByteDecoder.readInt(buf4m);
                byte[] buf4n = new byte[4];
                stream.read(buf4n);
                item.priorClose = ByteDecoder.readInt(buf4n);
                byte[] buf4o = new byte[4];
                stream.read(buf4o);
                item.priorVolume = ByteDecoder.readInt(buf4o);
                byte[] buf4p = new byte[4];
                stream.read(buf4p);
                // CalendarDate receives the 4 bytes directly instead of a decoded int, and
                // buyPrice below is read the same way.
                item.priceValue = new CalendarDate(buf4p);
                byte[] buf4q = new byte[4];
                stream.read(buf4q);
                item.tradeCount = ByteDecoder.readInt(buf4q);
                byte[] buf8c = new byte[8];
                stream.read(buf8c);
                item.totalAmount = ByteDecoder.readLong(buf8c);
                byte[] buf4r = new byte[4];
                stream.read(buf4r);
                item.buyPrice = new CalendarDate(buf4r);
                byte[] buf8d = new byte[8];
                stream.read(buf8d);
                item.turnover = ByteDecoder.readLong(buf8d);
                byte[] buf4s = new byte[4];
                stream.read(buf4s);
                item.bidQty = ByteDecoder.readInt(buf4s);
                byte[] buf4t = new byte[4];
                stream.read(buf4t);
                item.askQty = ByteDecoder.readInt(buf4t);
                byte[] buf4u = new byte[4];
                stream.read(buf4u);
                item.highLimit = ByteDecoder.readInt(buf4u);
                byte[] buf4v = new byte[4];
                stream.read(buf4v);
                // lowLimit ends the record at offset 188, where the next record's marketType byte
                // begins.
                item.lowLimit = ByteDecoder.readInt(buf4v);
                // The item is added only after all fields are read, so a record cut short by an
                // exception is dropped.
                result.items.add(item);
            }
        } catch (Exception e) { } finally {
            try { stream.close(); } catch (Exception ignore) { }
        }
        return result;
    }

    // --- Serializer ---
    public static byte[] serialize(Symbol[] entries) {
        // This is the same layout as StockDetailCodec.serializeArray, so two symbols give 4 + 2 ×
        // 21 = 46 bytes. A null array or a null element throws inside the try, and the caller gets
        // whatever was written before: an empty array or the count alone.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(BitUtil.intToBytes(entries.length));

            for (int i = 0; i < entries.length; i++) {
                // write(int) keeps only the low 8 bits of type.
                stream.write(entries[i].type);

                byte[] buf20 = new byte[20];
                byte[] raw = entries[i].text.getBytes();
                // getBytes uses the platform default charset. Text beyond 20 bytes is dropped and
                // shorter text is zero-padded, so "XY" gives 2 bytes and then 18 zeros.
                System.arraycopy(raw, 0, buf20, 0, Math.min(raw.length, 20));
                stream.write(buf20);

            }
        } catch (Exception e) { } finally {
            try { stream.close(); } catch (Exception ignore) { }
        }
        return stream.toByteArray();
    }

}
