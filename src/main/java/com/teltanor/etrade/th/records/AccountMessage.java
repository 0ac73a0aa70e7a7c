package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Account request message for one or more symbols.
 *
 * <h3>Request body</h3>
 * <p>An entry count followed by one 22-byte entry per symbol: the symbol's type byte
 * and then the bytes of its text.</p>
 *
 * <h3>Response body — {@link AccountRecord}</h3>
 * <pre>
 * Offset  Bytes  Field
 * ------  -----  ---------------------------
 *  0–21     22   code (String 22)
 * 22         1   flag
 * 23–42     20   name (String 20)
 * 43–44      2   ratio (Short)
 * 45         1   kindA
 * 46         1   kindB
 * 47         1   kindC
 * 48–51      4   rate (Int)
 * 52–55      4   baseValue (Int)
 * 56–59      4   limit (Int)
 * 60–63      4   bound (Int)
 * 64–67      4   cap (Int)
 * </pre>
 * <p><b>Total response size:</b> 68 bytes.</p>
 */
public final class AccountMessage extends KmmRequest {

    public AccountMessage(Activity activity, int timeoutSeconds) {
        super(activity, timeoutSeconds);
    }

    /** Request function code: {@code 0xD1000004}. */
    @Override
    public final int getFunctionCode() {
        // -788529148 is 0xD1000004, four above the quote code.
        return -788529148;
    }

    /** Response mode: binary. */
    @Override
    public final int getMode() {
        return 3;
    }

    /**
     * Encodes multiple symbols into a binary request body.
     *
     * @param symbols symbols to encode
     * @return encoded request byte array
     */
    public static byte[] encodeAll(Symbol[] symbols) {
        int entryWidth = 1 + 21;
        // An empty array sends only the count bytes, with value zero.
        int entryCount = symbols.length;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // The count prefix comes from BitUtil. Total size is 4 + 22 × count; for example, two
            // symbols give 48 bytes.
            buffer.write(BitUtil.intToBytes(entryCount));

            for (int i = 0; i < entryCount; i++) {
                Symbol symbol = symbols[i];
                byte[] entry = new byte[entryWidth];
                // The type byte fills index 0 and the text fills indices 1 onward.
                entry[0] = symbol.type;
                // Platform default charset. The encoded text must be at most 21 bytes to fit after
                // the type byte.
                byte[] nameBytes = symbol.text.getBytes();
                System.arraycopy(nameBytes, 0, entry, 1, nameBytes.length);
                buffer.write(entry);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                buffer.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Decodes a binary response into an {@link AccountRecord}.
     *
     * @param raw raw response bytes
     * @return decoded account record
     */
    public static AccountRecord decode(byte[] raw) {
        AccountRecord result = new AccountRecord();
        // Reads follow the 68-byte layout in order. Changing any width shifts every later field.
        ByteArrayInputStream stream = new ByteArrayInputStream(raw);
        try {
            byte[] buf;
            int n;

            buf = new byte[22];
            n = stream.read(buf);
            result.code = ByteDecoder.readString(buf, 22);

            n = stream.read();
            result.flag = (byte) n;

            buf = new byte[20];
            n = stream.read(buf);
            result.name = ByteDecoder.readString(buf, 20);

            // Offsets 43–44. The 2-byte ratio comes directly after the name, before the three
            // single bytes at 45–47.
            buf = new byte[2];
            n = stream.read(buf);
            result.ratio = ByteDecoder.readShort(buf);

            n = stream.read();
            result.kindA = (byte) n;

            n = stream.read();
            result.kindB = (byte) n;

            n = stream.read();
            result.kindC = (byte) n;

            // Offsets 48–67 are five consecutive 4-byte ints: rate, baseValue, limit, bound, cap.
            buf = new byte[4];
            n = stream.read(buf);
            result.rate = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.baseValue = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.limit = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.bound = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.cap = ByteDecoder.readInt(buf);
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                // ignore
            }
        }
        // Fields not reached before a failure stay null or 0.
        return result;
    }

    /** Decoded account record. */
    public static final class AccountRecord {
        public String code;         // String 22
        public byte flag;           // 1 byte
        public String name;         // String 20
        public short ratio;         // 2 bytes
        public byte kindA;          // 1 byte
        public byte kindB;          // 1 byte
        public byte kindC;          // 1 byte
        public int rate;            // 4 bytes
        public int baseValue;       // 4 bytes
        public int limit;           // 4 bytes
        public int bound;           // 4 bytes
        public int cap;             // 4 bytes
    }
}
