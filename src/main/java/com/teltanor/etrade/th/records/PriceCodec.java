/*
 * Requests price data for function 0xD1000005 and decodes one fixed 67-byte reply. The reply is a
 * 22-byte code, a kind byte, a 20-byte name and three 8-byte longs. encodePrices writes a count of
 * 1 and a single 22-byte record from symbols[0], with the type in the first byte and the text
 * bytes after it.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class PriceCodec extends KmmRequest {

    public PriceCodec(Activity activity, int taskId) { super(activity, taskId); }

    public static final class PriceRecord {
        public String code; // Str22
        public byte kind;
        public String name; // Str20
        public long high, low, close;
    }

    @Override
    public final int getMode() {
        return 3;
    }

    @Override
    public final int getFunctionCode() {
        return 0xD1000005;
    }

    /**
     * Reads one record with no count prefix. Data shorter than 67 bytes leaves trailing fields
     * decoded from zero bytes, and an exception returns r with the fields set so far.
     */
    public static PriceRecord parsePrice(byte[] data) {
        PriceRecord r = new PriceRecord();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            byte[] codeBytes = new byte[22];
            bis.read(codeBytes);
            r.code = ByteDecoder.readString(codeBytes, 22);
            r.kind = (byte) bis.read();
            byte[] nameBytes = new byte[20];
            bis.read(nameBytes);
            r.name = ByteDecoder.readString(nameBytes, 20);
            byte[] highBytes = new byte[8];
            bis.read(highBytes);
            r.high = ByteDecoder.readLong(highBytes);
            byte[] lowBytes = new byte[8];
            bis.read(lowBytes);
            r.low = ByteDecoder.readLong(lowBytes);
            byte[] closeBytes = new byte[8];
            bis.read(closeBytes);
            r.close = ByteDecoder.readLong(closeBytes);
        } catch (Exception e) {
        } finally {
            try {
                bis.close();
            } catch (Exception ignored) {
            }
        }
        return r;
    }

    public static byte[] encodePrices(Symbol[] symbols) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(BitUtil.intToBytes(1));
            // The body runs once, on element 0, matching the count of 1 written above.
            for (int i = 0; i <= 0; i++) {
                Symbol s = symbols[0];
                byte[] rec = new byte[22];
                rec[0] = s.type;
                byte[] txt = s.text.getBytes();
                // The text must fit in the 21 bytes after the type byte, and unused bytes stay
                // zero. A longer text makes arraycopy throw; the exception is swallowed and only
                // the 4-byte count is returned.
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
