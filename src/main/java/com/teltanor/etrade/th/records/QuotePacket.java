/*
 * Decodes quote replies into fixed-width records and encodes a request for one symbol. parse reads
 * a 4-byte count and then one block per record, stopping early if the stream runs out or any read
 * throws. encode wraps the symbol in a one-element array, and encodeAll writes a count of 1
 * followed by a 21-byte symbol entry.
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

public final class QuotePacket extends KmmRequest {

    /**
     * Field holder filled strictly in wire order by parse. The integer fields keep their raw
     * decoded values, with no scaling applied here.
     */
    public static final class QuoteRecord {
        public byte statusCode;
        public String name;
        public int value1;
        public int upperPrice;
        public int lowerPrice;
        public short scale;
        public int value4;
        public short lotSize;
        public byte flags;
        public String text1;
        public String text2;
        public int value5;
        public int value6;
        public int value7;
        public int value8;
        public int value9;
        public byte tickCode;
        public int maxVolume;
        public short tradeRule;
        public String marketCode;
        public CalendarDate date;
        public short boardType;
        public short shortValue5;
        public int value11;
        public int value12;
        public int value13;
        public char marker;
    }

    public static final class QuoteResult {
        public List<QuoteRecord> records = new ArrayList<>();
    }

    public QuotePacket(Activity ctx, int funcCode) {
        super(ctx, funcCode);
    }

    @Override
    public int getMode() {
        return 1;
    }

    @Override
    public int getFunctionCode() {
        return 0x20300001;
    }

    /**
     * Each record is a fixed-width 113-byte block whose fields must be read in exactly this order;
     * adding or reordering one shifts every later field.
     */
    public static QuoteResult parse(byte[] raw) {
        QuoteResult result = new QuoteResult();
        ByteArrayInputStream stream = new ByteArrayInputStream(raw);

        try {
            byte[] countBuf = new byte[4];
            stream.read(countBuf);
            int count = ByteDecoder.readInt(countBuf);

            // The available check runs only before each record. A record cut short is still added,
            // with its later fields decoded from zero-filled buffers or from -1 single-byte reads.
            for (int i = 0; i < count && stream.available() > 0; i++) {
                QuoteRecord q = new QuoteRecord();
                q.statusCode = (byte) stream.read();

                byte[] buf;
                // buf is reassigned for every field, so each decode sees a buffer of exactly that
                // field's width.
                buf = new byte[20]; stream.read(buf); q.name = ByteDecoder.readString(buf, buf.length);
                buf = new byte[4]; stream.read(buf); q.value1 = ByteDecoder.readInt(buf);
                buf = new byte[4]; stream.read(buf); q.upperPrice = ByteDecoder.readInt(buf);
                buf = new byte[4]; stream.read(buf); q.lowerPrice = ByteDecoder.readInt(buf);
                buf = new byte[2]; stream.read(buf); q.scale = ByteDecoder.readShort(buf);
                buf = new byte[4]; stream.read(buf); q.value4 = ByteDecoder.readInt(buf);
                buf = new byte[2]; stream.read(buf); q.lotSize = ByteDecoder.readShort(buf);
                // At the end of the stream, read returns -1, which this cast stores as byte -1.
                q.flags = (byte) stream.read();
                // text1 is a single byte and marketCode two bytes, decoded as strings.
                buf = new byte[1]; stream.read(buf); q.text1 = ByteDecoder.readString(buf, buf.length);
                buf = new byte[20]; stream.read(buf); q.text2 = ByteDecoder.readString(buf, buf.length);
                buf = new byte[4]; stream.read(buf); q.value5 = ByteDecoder.readInt(buf);
                buf = new byte[4]; stream.read(buf); q.value6 = ByteDecoder.readInt(buf);
                buf = new byte[4]; stream.read(buf); q.value7 = ByteDecoder.readInt(buf);
                buf = new byte[4]; stream.read(buf); q.value8 = ByteDecoder.readInt(buf);
                buf = new byte[4]; stream.read(buf); q.value9 = ByteDecoder.readInt(buf);
                q.tickCode = (byte) stream.read();
                buf = new byte[4]; stream.read(buf); q.maxVolume = ByteDecoder.readInt(buf);
                buf = new byte[2]; stream.read(buf); q.tradeRule = ByteDecoder.readShort(buf);
                buf = new byte[2]; stream.read(buf); q.marketCode = ByteDecoder.readString(buf, buf.length);
                // The date is built from 4 raw bytes passed straight to CalendarDate.
                buf = new byte[4]; stream.read(buf); q.date = new CalendarDate(buf);
                buf = new byte[2]; stream.read(buf); q.boardType = ByteDecoder.readShort(buf);
                buf = new byte[2]; stream.read(buf); q.shortValue5 = ByteDecoder.readShort(buf);
                buf = new byte[4]; stream.read(buf); q.value11 = ByteDecoder.readInt(buf);
                buf = new byte[4]; stream.read(buf); q.value12 = ByteDecoder.readInt(buf);
                buf = new byte[4]; stream.read(buf); q.value13 = ByteDecoder.readInt(buf);
                q.marker = (char) stream.read();

                result.records.add(q);
            }
        } catch (Exception e) {
        } finally {
            try { stream.close(); } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * The request always describes exactly one symbol.
     */
    public static byte[] encode(Symbol symbol) {
        return encodeAll(new Symbol[]{symbol});
    }

    private static byte[] encodeAll(Symbol[] symbols) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The count written is the constant 1, matching the single pass of the loop below.
            out.write(BitUtil.intToBytes(1));
            // The loop runs once, for index 0, so only symbols[0] is written.
            for (int i = 0; i <= 0; i++) {
                out.write(symbols[i].type);
                byte[] pad = new byte[20];
                // The text goes through the default charset and is cut or zero-padded to 20 bytes,
                // so a 25-byte text loses its last 5 bytes. With the type byte, each entry is 21
                // bytes after the count.
                byte[] raw = symbols[i].text.getBytes();
                System.arraycopy(raw, 0, pad, 0, Math.min(raw.length, pad.length));
                out.write(pad);
            }
        } catch (Exception e) {
        } finally {
            try { out.close(); } catch (Exception ignored) {}
        }
        return out.toByteArray();
    }
}
