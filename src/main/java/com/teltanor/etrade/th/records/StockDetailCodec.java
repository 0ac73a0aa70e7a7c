/*
 * Encodes symbols into a request body and decodes the matching reply into StockDetail records for
 * a KmmRequest with a fixed mode and function code. serialize and serializeList both go through
 * serializeArray, which writes a 4-byte count and a 21-byte record per symbol. parse reads a
 * 4-byte count and then fixed 363-byte records, field by field in wire order. Every read must keep
 * its width and position, or all later fields shift. Parsing stops at the count, at the end of
 * input or at the first exception, and returns the records completed so far.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class StockDetailCodec extends KmmRequest {

    public StockDetailCodec(Activity host, int id) {
        super(host, id);
    }

    // --- Output Data ---
    public static final class StockDetail {
        /**
         * Only parse fills these fields. Their declaration order differs from the wire order in
         * places; for example, volume is read before volumeSide.
         */
        public byte kind;
        public String codeText;
        public String name;
        public int prevClose;
        public int groupNo;
        public int sessionNo;
        public int boardNo;
        public long afterHoursVolume;

        public String fullText;
        public short shortCode;
        public int typeFlags;
        public byte flagC;
        public byte amountExponent;
        public String remarkA;
        public String industryName;
        public TimeOfDay detailDesc;
        public int tradeOpenPrice;
        public int quoteOpenPrice;
        public int projectedOpenPrice;
        public int highPrice;
        public int lowPrice;
        public int bidPrice;
        public int askPrice;
        public long bidVolume;
        public long askVolume;
        public int dealPrice;
        public int amount;
        public byte volumeSide;
        public long volume;
        public long closeTime;
        public long lastTradeTime;
        public long lastTradeVolume;
        public byte quoteState;

        public int lastTradePrice;
        public int openInterestChange;
        public int bidCount;
        public int askCount;
        public int tradeCount;
        public int upCount;
        public int downCount;
        public int flatCount;
        public int buyVolume;
        public int sellVolume;
        public int projectedPrice;
        public int marketShare;
        public int settlePrice;
        public int openInterest;
        public short changeDays;
        public int avgPrice;
        public int flags;
        public int exFlags;
        public char tradingSign;
        public int openRefPrice;
        public long pendingVolume;
        public int warrantValue;
        public int exercisePrice;
        public int premium;
        public int eps;
    }

    public static final class StockDetailList {
        /**
         * The list starts empty, so a parse that fails at once still returns a non-null, empty
         * items list.
         */
        public List<StockDetail> items = new ArrayList<StockDetail>();
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 0x50300003;
    }

    // --- Parser ---
    public static StockDetailList parse(byte[] data) {
        StockDetailList result = new StockDetailList();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            byte[] buf4 = new byte[4];
            stream.read(buf4);
            int count = ByteDecoder.readInt(buf4);
            // Each pass consumes 363 bytes. Take a count of 3 with only 400 bytes after it. The
            // second record gets the remaining 37 bytes, its later buffers stay zero-filled and
            // its single-byte fields become -1. It is still added, and the loop then ends because
            // nothing is available.
            for (int i = 0; i < count && stream.available() > 0; i++) {
                StockDetail item = new StockDetail();
                item.kind = (byte) stream.read();
                byte[] buf20 = new byte[20];
                stream.read(buf20);
                // readString is given the buffer and the length 20, while the name pieces use
                // readFixedString, which is given only the buffer.
                item.codeText = ByteDecoder.readString(buf20, 20);
                byte[] buf40 = new byte[40];
                stream.read(buf40);
                // The same 40 bytes are decoded twice: once as a fixed string that starts
                // name, and once as fullText.
                item.name = ByteDecoder.readFixedString(buf40);
                item.fullText = ByteDecoder.readString(buf40, 40);
                byte[] buf4a = new byte[4];
                stream.read(buf4a);
                // prevClose starts at offset 61, after 1 kind byte, 20 code bytes and the 40-byte
                // block.
                item.prevClose = ByteDecoder.readInt(buf4a);
                byte[] buf4b = new byte[4];
                stream.read(buf4b);
                item.groupNo = ByteDecoder.readInt(buf4b);
                byte[] buf4c = new byte[4];
                stream.read(buf4c);
                item.sessionNo = ByteDecoder.readInt(buf4c);
                byte[] buf4d = new byte[4];
                stream.read(buf4d);
                item.boardNo = ByteDecoder.readInt(buf4d);
                byte[] buf8 = new byte[8];
                stream.read(buf8);
                item.afterHoursVolume = ByteDecoder.readLong(buf8);
                byte[] buf40a = new byte[40];
                stream.read(buf40a);
                // name joins the first 40-byte block with this second one, read 24 bytes
                // later, and then the result is trimmed. For example, "ABC  " and "DEF" give "ABC
                // DEF", with only the outer whitespace removed.
                item.name += ByteDecoder.readFixedString(buf40a);
                item.name = item.name.trim();
                byte[] buf2 = new byte[2];
                stream.read(buf2);
                item.shortCode = ByteDecoder.readShort(buf2);
                byte[] buf4e = new byte[4];
                stream.read(buf4e);
                item.typeFlags = ByteDecoder.readInt(buf4e);
                item.flagC = (byte) stream.read();
                item.amountExponent = (byte) stream.read();
                byte[] buf2a = new byte[2];
                stream.read(buf2a);
                item.remarkA = ByteDecoder.readString(buf2a, 2);
                byte[] buf40b = new byte[40];
                stream.read(buf40b);
                // industryName covers offsets 135 to 174, after the two-byte remarkA.
                item.industryName = ByteDecoder.readString(buf40b, 40);
                byte[] buf3 = new byte[3];
                stream.read(buf3);
                // TimeOfDay is built from the 3 raw bytes starting at offset 0. This is the only
                // 3-byte field in the record.
                item.detailDesc = new TimeOfDay(buf3, 0);
                byte[] buf4f = new byte[4];
                stream.read(buf4f);
                item.tradeOpenPrice = ByteDecoder.readInt(buf4f);
                byte[] buf4g = new byte[4];
                stream.read(buf4g);
                item.quoteOpenPrice = ByteDecoder.readInt(buf4g);
                byte[] buf4h = new byte[4];
                stream.read(buf4h);
                item.projectedOpenPrice = ByteDecoder.readInt(buf4h);
                byte[] buf4i = new byte[4];
                stream.read(buf4i);
                item.highPrice = ByteDecoder.readInt(buf4i);
                byte[] buf4j = new byte[4];
                stream.read(buf4j);
                item.lowPrice = ByteDecoder.readInt(buf4j);
                byte[] buf4k = new byte[4];
                stream.read(buf4k);
                item.bidPrice = ByteDecoder.readInt(buf4k);
                byte[] buf4l = new byte[4];
                stream.read(buf4l);
                item.askPrice = ByteDecoder.readInt(buf4l);
                byte[] buf8a = new byte[8];
                stream.read(buf8a);
                item.bidVolume = ByteDecoder.readLong(buf8a);
                byte[] buf8b = new byte[8];
                stream.read(buf8b);
                item.askVolume = ByteDecoder.readLong(buf8b);
                byte[] buf4m = new byte[4];
                stream.read(buf4m);
                item.dealPrice = ByteDecoder.readInt(buf4m);
                byte[] buf4n = new byte[4];
                stream.read(buf4n);
                item.amount = ByteDecoder.readInt(buf4n);
                byte[] buf8c = new byte[8];
                stream.read(buf8c);
                item.volume = ByteDecoder.readLong(buf8c);
                // volume comes before volumeSide on the wire, the reverse of their order in
                // StockDetail. Swapping these two reads would garble both values.
                item.volumeSide = (byte) stream.read();
                byte[] buf8d = new byte[8];
                stream.read(buf8d);
                item.closeTime = ByteDecoder.readLong(buf8d);
                byte[] buf8e = new byte[8];
                stream.read(buf8e);
                item.lastTradeTime = ByteDecoder.readLong(buf8e);
                byte[] buf8f = new byte[8];
                stream.read(buf8f);
                item.lastTradeVolume = ByteDecoder.readLong(buf8f);
                item.quoteState = (byte) stream.read();
                byte[] buf4o = new byte[4];
                stream.read(buf4o);
                item.lastTradePrice = ByteDecoder.readInt(buf4o);
                byte[] buf4p = new byte[4];
                stream.read(buf4p);
                item.openInterestChange = ByteDecoder.readInt(buf4p);
                byte[] buf4q = new byte[4];
                stream.read(buf4q);
                item.bidCount = ByteDecoder.readInt(buf4q);
                byte[] buf4r = new byte[4];
                stream.read(buf4r);
                item.askCount = ByteDecoder.readInt(buf4r);
                byte[] buf4s = new byte[4];
                stream.read(buf4s);
                item.tradeCount = ByteDecoder.readInt(buf4s);
                byte[] buf4t = new byte[4];
                stream.read(buf4t);
                item.upCount = ByteDecoder.readInt(buf4t);
                byte[] buf4u = new byte[4];
                stream.read(buf4u);
                item.downCount = ByteDecoder.readInt(buf4u);
                byte[] buf4v = new byte[4];
                stream.read(buf4v);
                item.flatCount = ByteDecoder.readInt(buf4v);
                byte[] buf4w = new byte[4];
                stream.read(buf4w);
                item.buyVolume = ByteDecoder.readInt(buf4w);
                byte[] buf4x = new byte[4];
                stream.read(buf4x);
                item.sellVolume = ByteDecoder.readInt(buf4x);
                byte[] buf4y = new byte[4];
                stream.read(buf4y);
                item.projectedPrice = ByteDecoder.readInt(buf4y);
                byte[] buf4z = new byte[4];
                stream.read(buf4z);
                item.marketShare = ByteDecoder.readInt(buf4z);
                byte[] buf4A = new byte[4];
                stream.read(buf4A);
                item.settlePrice = ByteDecoder.readInt(buf4A);
                byte[] buf4B = new byte[4];
                stream.read(buf4B);
                item.openInterest = ByteDecoder.readInt(buf4B);
                byte[] buf2b = new byte[2];
                stream.read(buf2b);
                item.changeDays = ByteDecoder.readShort(buf2b);
                byte[] buf4C = new byte[4];
                stream.read(buf4C);
                item.avgPrice = ByteDecoder.readInt(buf4C);
                byte[] buf4D = new byte[4];
                stream.read(buf4D);
                item.flags = ByteDecoder.readInt(buf4D);
                byte[] buf4E = new byte[4];
                stream.read(buf4E);
                item.exFlags = ByteDecoder.readInt(buf4E);
                // An end-of-stream -1 becomes U+FFFF here rather than a zero char.
                item.tradingSign = (char) stream.read();
                byte[] buf4F = new byte[4];
                stream.read(buf4F);
                item.openRefPrice = ByteDecoder.readInt(buf4F);
                byte[] buf8g = new byte[8];
                stream.read(buf8g);
                item.pendingVolume = ByteDecoder.readLong(buf8g);
                byte[] buf4G = new byte[4];
                stream.read(buf4G);
                item.warrantValue = ByteDecoder.readInt(buf4G);
                byte[] buf4H = new byte[4];
                stream.read(buf4H);
                item.exercisePrice = ByteDecoder.readInt(buf4H);
                byte[] buf4I = new byte[4];
                stream.read(buf4I);
                item.premium = ByteDecoder.readInt(buf4I);
                byte[] buf4J = new byte[4];
                stream.read(buf4J);
                // eps ends the record at offset 363, where the next record's kind byte begins.
                item.eps = ByteDecoder.readInt(buf4J);
                // The item is added only after every field is read, so an exception inside a
                // record drops that record and keeps the earlier ones.
                result.items.add(item);
            }
        } catch (Exception e) { } finally {
            try { stream.close(); } catch (Exception ignore) { }
        }
        return result;
    }

    // --- Serializer ---
    public static byte[] serialize(Symbol symbol) {
        // The symbol is wrapped in a one-element array, so the body is a count of 1 and one
        // 21-byte record, 25 bytes in all. A null symbol yields only the 4-byte count, because
        // reading its type throws inside the try and is caught.
        return serializeArray(new Symbol[] { symbol });
    }

    public static byte[] serializeList(List<Symbol> entries) {
        // The list is turned into an array before serializeArray's try, so a null list throws to
        // the caller instead of giving an empty body.
        return serializeArray(entries.toArray(new Symbol[0]));
    }

    /**
     * Writes a count equal to the array length, then each symbol's type byte and its text in 20
     * bytes. Two symbols give 4 + 2 × 21 = 46 bytes. A null array throws on its length inside the
     * try, so the result is an empty byte array.
     */
    private static byte[] serializeArray(Symbol[] entries) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(BitUtil.intToBytes(entries.length));

            for (int i = 0; i < entries.length; i++) {
                // write(int) keeps only the low 8 bits of type.
                stream.write(entries[i].type);

                byte[] buf20 = new byte[20];
                byte[] raw = entries[i].text.getBytes();
                // getBytes uses the platform default charset. Text is cut at 20 bytes, which can
                // split a multibyte character, and shorter text is zero-padded.
                System.arraycopy(raw, 0, buf20, 0, Math.min(raw.length, 20));
                stream.write(buf20);

            }
        } catch (Exception e) { } finally {
            try { stream.close(); } catch (Exception ignore) { }
        }
        // If an exception stopped the loop, the bytes written before it are still returned: the
        // count and any complete records.
        return stream.toByteArray();
    }
}
