/*
 * Requests quotes for function 0xD1000002 and decodes one fixed 56-byte reply. The reply is a
 * 22-byte code, kind, a 20-byte name, a 2-byte ratio, three one-byte flags and an 8-byte stamp.
 * Unlike PriceCodec and SymbolCodec, encodeQuotes writes every symbol, prefixed by the array
 * length.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class QuoteCodec2 extends KmmRequest {

    public QuoteCodec2(Activity activity, int taskId) { super(activity, taskId); }

    public static final class QuoteRecord {
        public String code; // Str22
        public byte kind;
        public String name; // Str20
        public short ratio;
        public byte flagA;
        public byte flagB;
        public byte flagC;
        public long stamp;
    }

    @Override
    public final int getMode() {
        return 3;
    }

    @Override
    public final int getFunctionCode() {
        return 0xD1000002;
    }

    /**
     * There is no count prefix, so one record is read from offset 0. Missing trailing bytes decode
     * as zeros, and missing single bytes as -1.
     */
    public static QuoteRecord parseQuote(byte[] data) {
        QuoteRecord r = new QuoteRecord();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            byte[] codeBytes = new byte[22];
            bis.read(codeBytes);
            r.code = ByteDecoder.readString(codeBytes, 22);
            r.kind = (byte) bis.read();

            byte[] nameBytes = new byte[20];
            bis.read(nameBytes);
            r.name = ByteDecoder.readString(nameBytes, 20);

            byte[] ratioBytes = new byte[2];
            bis.read(ratioBytes);
            r.ratio = ByteDecoder.readShort(ratioBytes);

            r.flagA = (byte) bis.read();
            r.flagB = (byte) bis.read();
            r.flagC = (byte) bis.read();

            byte[] stampBytes = new byte[8];
            bis.read(stampBytes);
            r.stamp = ByteDecoder.readLong(stampBytes);
        } catch (Exception e) {
        } finally {
            try {
                bis.close();
            } catch (Exception ignored) {
            }
        }
        return r;
    }

    public static byte[] encodeQuotes(Symbol[] symbols) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The count matches the number of 22-byte records that follow; for example, 3 symbols
            // give 4 + 3 × 22 = 70 bytes.
            bos.write(BitUtil.intToBytes(symbols.length));
            for (int i = 0; i < symbols.length; i++) {
                Symbol s = symbols[i];
                byte[] rec = new byte[22];
                rec[0] = s.type;
                byte[] txt = s.text.getBytes();
                // Each text must fit in the 21 bytes after its type byte. Otherwise arraycopy
                // throws and output stops after the records already written, while the count still
                // says symbols.length.
                System.arraycopy(txt, 0, rec, 1, txt.length);
                bos.write(rec);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                bos.close();
            } catch (Exception ignored) {
            }
        }
        return bos.toByteArray();
    }
}
