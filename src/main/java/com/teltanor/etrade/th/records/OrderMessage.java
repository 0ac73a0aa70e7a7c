package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Order request message for one or more symbols.
 *
 * <h3>Request body</h3>
 * <p>An entry count followed by one 22-byte entry per symbol: the symbol's type byte
 * and then the bytes of its text.</p>
 *
 * <h3>Response body — {@link OrderRecord}</h3>
 * <pre>
 * Offset  Bytes  Field
 * ------  -----  ---------------------------
 *  0–21     22   symbol (String 22)
 * 22         1   symbolType
 * 23–42     20   code (String 20)
 * 43–46      4   tickNumber (Int)
 * 47         1   hour
 * 48         1   minute
 * 49         1   second
 * 50–53      4   price (Int)
 * 54–57      4   lotSize (Int)
 * 58–61      4   tradePrice (Int)
 * 62–65      4   averagePrice (Int)
 * 66–73      8   volume (Long)
 * 74–81      8   updateTime (Long)
 * 82         1   tradeSide
 * 83         1   flagB
 * </pre>
 * <p><b>Total response size:</b> 84 bytes.</p>
 */
public final class OrderMessage extends KmmRequest {

    public OrderMessage(Activity activity, int timeoutSeconds) {
        super(activity, timeoutSeconds);
    }

    /** Request function code: {@code 0xA0000000}. */
    @Override
    public final int getFunctionCode() {
        // -1610612736 is 0xA0000000, the base that the report codes add their offsets to.
        return -1610612736;
    }

    /** Response mode: binary. */
    @Override
    public final int getMode() {
        return 3;
    }

    /**
     * Encodes a single symbol into a binary request body.
     *
     * @param symbol symbol to query
     * @return encoded request byte array
     */
    public static byte[] encodeOne(Symbol symbol) {
        // Sends a one-element array, so the body is 4 + 22 = 26 bytes.
        return encodeAll(new Symbol[]{symbol});
    }

    /**
     * Encodes multiple symbols into a binary request body.
     *
     * @param symbols symbols to query
     * @return encoded request byte array
     */
    public static byte[] encodeAll(Symbol[] symbols) {
        int entryWidth = 1 + 21;
        // An empty array yields only the four count bytes, holding zero.
        int entryCount = symbols.length;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            buffer.write(BitUtil.intToBytes(entryCount));

            for (int i = 0; i < entryCount; i++) {
                Symbol symbol = symbols[i];
                byte[] entry = new byte[entryWidth];
                // The type byte comes first and the text starts at index 1, matching the 1 + 21
                // width.
                entry[0] = symbol.type;
                // getBytes uses the platform default charset. The encoded text must fit in 21
                // bytes, because entry only has indices 1–21 free after the type byte.
                byte[] nameBytes = symbol.text.getBytes();
                // Text shorter than 21 bytes leaves the tail of the entry zero-filled.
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
     * Decodes a binary response into an {@link OrderRecord}.
     *
     * @param raw raw response bytes
     * @return decoded order record
     */
    public static OrderRecord decode(byte[] raw) {
        OrderRecord result = new OrderRecord();
        // Reads follow the 84-byte layout in order. Each field's offset is the running sum of the
        // widths before it.
        ByteArrayInputStream stream = new ByteArrayInputStream(raw);
        try {
            byte[] buf;
            int n;

            buf = new byte[22];
            n = stream.read(buf);
            result.symbol = ByteDecoder.readString(buf, 22);

            n = stream.read();
            result.symbolType = (byte) n;

            buf = new byte[20];
            n = stream.read(buf);
            result.code = ByteDecoder.readString(buf, 20);

            buf = new byte[4];
            n = stream.read(buf);
            // Offsets 43–46. The tick number comes before the three single bytes hour, minute and
            // second at 47–49.
            result.tickNumber = ByteDecoder.readInt(buf);

            n = stream.read();
            result.hour = (byte) n;

            n = stream.read();
            result.minute = (byte) n;

            n = stream.read();
            result.second = (byte) n;

            buf = new byte[4];
            n = stream.read(buf);
            // The price here is a 4-byte int, unlike the 8-byte price in the report record.
            result.price = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.lotSize = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.tradePrice = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.averagePrice = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            // The two 8-byte longs occupy 66–73 and 74–81, and tradeSide and flagB end the record
            // at 83.
            result.volume = ByteDecoder.readLong(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.updateTime = ByteDecoder.readLong(buf);

            n = stream.read();
            result.tradeSide = (byte) n;

            n = stream.read();
            result.flagB = (byte) n;
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                // ignore
            }
        }
        // A partial read still returns a record. Fields past the failure point keep their
        // defaults.
        return result;
    }

    /** Decoded order record. */
    public static final class OrderRecord {
        public String symbol;       // String 22
        public byte symbolType;     // 1 byte
        public String code;         // String 20
        public int tickNumber;      // 4 bytes
        public byte hour;           // 1 byte
        public byte minute;         // 1 byte
        public byte second;         // 1 byte
        public int price;           // 4 bytes
        public int lotSize;         // 4 bytes
        public int tradePrice;      // 4 bytes
        public int averagePrice;       // 4 bytes
        public long volume;         // 8 bytes
        public long updateTime;     // 8 bytes
        public byte tradeSide;      // 1 byte
        public byte flagB;          // 1 byte
    }
}
