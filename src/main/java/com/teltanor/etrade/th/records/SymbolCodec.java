/*
 * Requests symbol data for function 0xA0000008 and decodes a single 75-byte reply. The reply is a
 * 22-byte code, symbol type, a 20-byte symbol code, a 4-byte size, a 2-byte year, month and day
 * bytes, four 4-byte prices and an 8-byte volume. encodeSymbol wraps one Symbol in an array so
 * encodeSymbols can write a count of 1 and one 22-byte record, type first and text after it.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class SymbolCodec extends KmmRequest {

    public SymbolCodec(Activity activity, int taskId) { super(activity, taskId); }

    /**
     * Field order is the read order in parseSymbol; open through close are 4-byte ints here, while
     * PriceCodec carries its prices as 8-byte longs.
     */
    public static final class SymbolRecord {
        public String code; // Str22
        public byte symbolType;
        public String symbolCode; // Str20
        public int size;
        public short year;
        public byte month;
        public byte day;
        public int open;
        public int high;
        public int low;
        public int close;
        public long volume;
    }

    @Override
    public final int getMode() {
        return 3;
    }

    @Override
    public final int getFunctionCode() {
        return 0xA0000008;
    }

    /**
     * Reads fields in declaration order from offset 0, with no count prefix and no end check.
     * Short data leaves later fields decoded from zero bytes.
     */
    public static SymbolRecord parseSymbol(byte[] data) {
        SymbolRecord r = new SymbolRecord();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            byte[] codeBytes = new byte[22];
            bis.read(codeBytes);
            r.code = ByteDecoder.readString(codeBytes, 22); // Str22
            r.symbolType = (byte) bis.read();
            byte[] symbolCodeBytes = new byte[20];
            bis.read(symbolCodeBytes);
            r.symbolCode = ByteDecoder.readString(symbolCodeBytes, 20);
            byte[] sizeBytes = new byte[4];
            bis.read(sizeBytes);
            r.size = ByteDecoder.readInt(sizeBytes);
            byte[] yearBytes = new byte[2];
            bis.read(yearBytes);
            r.year = ByteDecoder.readShort(yearBytes);
            // Month and day are single raw bytes cast to byte, so end of stream gives -1.
            r.month = (byte) bis.read();
            r.day = (byte) bis.read();
            byte[] openBytes = new byte[4];
            bis.read(openBytes);
            r.open = ByteDecoder.readInt(openBytes);
            byte[] highBytes = new byte[4];
            bis.read(highBytes);
            r.high = ByteDecoder.readInt(highBytes);
            byte[] lowBytes = new byte[4];
            bis.read(lowBytes);
            r.low = ByteDecoder.readInt(lowBytes);
            byte[] closeBytes = new byte[4];
            bis.read(closeBytes);
            r.close = ByteDecoder.readInt(closeBytes);
            byte[] volumeBytes = new byte[8];
            bis.read(volumeBytes);
            r.volume = ByteDecoder.readLong(volumeBytes);
        } catch (Exception e) {
        } finally {
            try {
                bis.close();
            } catch (Exception ignored) {
            }
        }
        return r;
    }

    public static byte[] encodeSymbol(Symbol symbol) {
        return encodeSymbols(new Symbol[] {symbol});
    }

    /**
     * Reached only through encodeSymbol, which always passes a one-element array.
     */
    private static byte[] encodeSymbols(Symbol[] symbols) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(BitUtil.intToBytes(1));
            // Runs once on element 0, matching the count of 1.
            for (int i = 0; i <= 0; i++) {
                Symbol s = symbols[0];
                byte[] rec = new byte[22];
                rec[0] = s.type;
                byte[] txt = s.text.getBytes();
                // The text must fit in the 21 bytes after the type byte. Otherwise arraycopy
                // throws, the exception is swallowed, and only the count is returned.
                System.arraycopy(txt, 0, rec, 1, txt.length);
                bos.write(rec);
            }
        } catch (Exception e) {
        } finally {
            try {
                bos.close();
            } catch (Exception ignored) {
            }
        }
        return bos.toByteArray();
    }
}
