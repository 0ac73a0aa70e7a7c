package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Codec for function code 0xA0000008 in mode 3. A response is a single 75-byte record with no
 * count prefix.
 */
public final class SymbolCodec extends KmmRequest {

    public SymbolCodec(Activity activity, int taskId) { super(activity, taskId); }

    public static final class SymbolRecord {
        public String code; // Str22
        public byte kind;
        public String name; // Str20
        public int size;
        public short year;
        public byte month;
        public byte day;
        public int price1;
        public int price2;
        public int volume;
        public int openInterest;
        public long expiry;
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
     * Fields absent because the data is short stay zero, except the single-byte reads, which
     * become -1. Exceptions are swallowed, so a partially filled record is returned.
     */
    public static SymbolRecord parseSymbol(byte[] data) {
        SymbolRecord r = new SymbolRecord();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            byte[] s22 = new byte[22];
            bis.read(s22);
            r.code = ByteDecoder.readString(s22, 22); // Str22
            r.kind = (byte) bis.read();
            byte[] s20 = new byte[20];
            bis.read(s20);
            r.name = ByteDecoder.readString(s20, 20);
            byte[] u4 = new byte[4];
            bis.read(u4);
            r.size = ByteDecoder.readInt(u4);
            byte[] u2 = new byte[2];
            bis.read(u2);
            r.year = ByteDecoder.readShort(u2);
            r.month = (byte) bis.read();
            r.day = (byte) bis.read();
            byte[] i4 = new byte[4];
            bis.read(i4);
            r.price1 = ByteDecoder.readInt(i4);
            byte[] i4b = new byte[4];
            bis.read(i4b);
            r.price2 = ByteDecoder.readInt(i4b);
            byte[] u4b = new byte[4];
            bis.read(u4b);
            r.volume = ByteDecoder.readInt(u4b);
            byte[] u4c = new byte[4];
            bis.read(u4c);
            r.openInterest = ByteDecoder.readInt(u4c);
            byte[] i8 = new byte[8];
            bis.read(i8);
            r.expiry = ByteDecoder.readLong(i8);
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
     * Only symbols[0] is encoded, under a count of 1. The request record is 22 bytes: a type byte
     * followed by up to 21 bytes of text, padded with zeros.
     */
    private static byte[] encodeSymbols(Symbol[] symbols) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(BitUtil.intToBytes(1));
            for (int i = 0; i <= 0; i++) {
                Symbol s = symbols[0];
                byte[] rec = new byte[22];
                rec[0] = s.type;
                byte[] txt = s.text.getBytes();
                // Text longer than 21 bytes throws here. The exception is swallowed, so the output
                // then holds only the 4-byte count.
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
