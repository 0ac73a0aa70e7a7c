/*
 * Builds the request body for a one-identifier quote query and turns the fixed-layout binary reply
 * into a QuoteRecord of public fields. encodeSingle writes an entry count of one followed by a
 * single 22-byte entry. decode walks the reply front to back through one ByteArrayInputStream, and
 * each read moves the position the next field starts from, so the order of reads in decode is the
 * byte layout. Both helpers are static and use no instance state, so a caller can encode and
 * decode without the request object.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Quote request message.
 *
 * <h3>Request body</h3>
 * <p>An entry count of 1 followed by a single 22-byte entry whose first byte is the
 * symbol identifier.</p>
 *
 * <h3>Response body — {@link QuoteRecord}</h3>
 * <pre>
 * Offset  Bytes  Field
 * ------  -----  ---------------------------
 *  0–21     22   symbol (String 22)
 * 22         1   status
 * 23         1   market (char)
 * 24         1   typeFlag
 * 25         1   subtype
 * 26         1   category
 * 27         1   exchangeFlag
 * 28         1   sessionFlag
 * 29–48     20   name (String 20)
 * 49–52      4   volume (Int)
 * 53–56      4   amount (Int)
 * 57–58      2   ratio (Short)
 * 59         1   tradeFlag
 * 60–63      4   tradeCount (Int)
 * 64–71      8   tradeValue (Long)
 * 72–75      4   tradeQty (Int)
 * 76–83      8   tradeTotal (Long)
 * 84         1   tradeType
 * 85–104    20   remark (String 20)
 * 105–108    4   totalQty (Int)
 * 109–112    4   totalCount (Int)
 * 113–114    2   totalLevel (Short)
 * 115        1   totalFlag
 * 116–119    4   spread (Int)
 * 120–127    8   spreadValue (Long)
 * 128–131    4   spreadQty (Int)
 * 132–139    8   bidVolume (Long)
 * 140        1   bidFlag
 * 141–160   20   bidCode (String 20)
 * 161–164    4   bidPrice (Int)
 * 165–168    4   bidQty (Int)
 * 169–170    2   bidLevel (Short)
 * 171        1   bidType
 * 172–175    4   askPrice (Int)
 * 176–183    8   askVolume (Long)
 * 184–187    4   askQty (Int)
 * 188–195    8   askTotal (Long)
 * 196        1   askFlag
 * 197–216   20   askCode (String 20)
 * 217–220    4   askLevel (Int)
 * 221–224    4   lastPrice (Int)
 * 225–226    2   lastLevel (Short)
 * 227        1   lastFlag
 * 228–231    4   highPrice (Int)
 * 232–239    8   highVolume (Long)
 * 240–243    4   lowPrice (Int)
 * 244–251    8   lowVolume (Long)
 * 252        1   openFlag
 * 253–272   20   openCode (String 20)
 * 273–276    4   openPrice (Int)
 * 277–280    4   closePrice (Int)
 * 281–282    2   closeLevel (Short)
 * 283        1   marketFlag
 * 284–287    4   marketPrice (Int)
 * 288–295    8   marketVolume (Long)
 * 296–299    4   marketQty (Int)
 * 300–307    8   marketTotal (Long)
 * </pre>
 * <p><b>Total response size:</b> 308 bytes.</p>
 */
public final class QuoteMessage extends KmmRequest {

    /**
     * Passes both arguments unchanged to the KmmRequest constructor and stores nothing of its own.
     */
    public QuoteMessage(Activity activity, int timeoutSeconds) {
        super(activity, timeoutSeconds);
    }

    /** Request function code: {@code 0xD1000000}. */
    @Override
    public final int getFunctionCode() {
        return -788529152;
    }

    /** Response mode: binary. */
    @Override
    public final int getMode() {
        return 3;
    }

    /**
     * Encodes a single symbol identifier into a binary request body.
     *
     * @param symbolId symbol identifier
     * @return encoded request byte array
     */
    public static byte[] encodeSingle(byte symbolId) {
        // 1 + 21 gives the 22-byte entry width: one identifier byte, then 21 bytes that this
        // method leaves at zero.
        int entryWidth = 1 + 21;
        // Fixed at one because only a single identifier is accepted, so exactly one entry follows
        // the count.
        int entryCount = 1;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The try exists because OutputStream.write(byte[]) declares IOException. The catch also
        // swallows anything intToBytes throws, and in that case the method returns whatever bytes
        // were written before the failure.
        try {
            // The count goes first so that the receiver can tell how many 22-byte entries follow,
            // which gives a body of the count bytes plus 22.
            buffer.write(BitUtil.intToBytes(entryCount));
            byte[] entry = new byte[entryWidth];
            // New Java byte arrays are zero-filled, so symbolId 5 yields the entry 5 followed by
            // 21 zero bytes.
            entry[0] = symbolId;
            buffer.write(entry);
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns everything that was written.
                buffer.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Decodes a binary response into a {@link QuoteRecord}.
     *
     * @param raw raw response bytes
     * @return decoded quote record
     */
    public static QuoteRecord decode(byte[] raw) {
        QuoteRecord result = new QuoteRecord();
        // A null raw throws NullPointerException here, outside the try, so it reaches the caller
        // instead of being swallowed.
        ByteArrayInputStream stream = new ByteArrayInputStream(raw);
        try {
            byte[] buf;
            // n receives each read's return value, but decoding carries on whatever it is. A
            // buffer read at end of input returns -1 and leaves buf zero-filled, and a partial
            // read fills only the front of buf.
            int n;

            buf = new byte[22];
            // Consumes offsets 0–21, so the status byte read next comes from offset 22.
            n = stream.read(buf);
            result.symbol = ByteDecoder.readString(buf, 22);

            // read() returns 0–255, or -1 at end of input, and the byte cast folds both 255 and -1
            // to -1. For example, 200 becomes -56.
            n = stream.read();
            result.status = (byte) n;

            n = stream.read();
            result.market = (char) (byte) n;

            n = stream.read();
            result.typeFlag = (byte) n;

            n = stream.read();
            result.subtype = (byte) n;

            n = stream.read();
            result.category = (byte) n;

            n = stream.read();
            result.exchangeFlag = (byte) n;

            n = stream.read();
            result.sessionFlag = (byte) n;

            buf = new byte[20];
            n = stream.read(buf);
            // Offsets 29–48, directly after the seven single bytes at 22–28.
            result.name = ByteDecoder.readString(buf, 20);

            buf = new byte[4];
            n = stream.read(buf);
            result.volume = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.amount = ByteDecoder.readInt(buf);

            buf = new byte[2];
            n = stream.read(buf);
            // A 2-byte short at 57–58. Reading any other width here would shift every later field.
            result.ratio = ByteDecoder.readShort(buf);

            n = stream.read();
            result.tradeFlag = (byte) n;

            buf = new byte[4];
            n = stream.read(buf);
            result.tradeCount = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            // No alignment padding is applied: tradeCount ends at 63, so this long spans 64–71
            // although 64 happens to be a multiple of 8.
            result.tradeValue = ByteDecoder.readLong(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.tradeQty = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.tradeTotal = ByteDecoder.readLong(buf);

            n = stream.read();
            result.tradeType = (byte) n;

            buf = new byte[20];
            n = stream.read(buf);
            // Offsets 85–104, with totalQty starting right after at 105.
            result.remark = ByteDecoder.readString(buf, 20);

            buf = new byte[4];
            n = stream.read(buf);
            result.totalQty = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.totalCount = ByteDecoder.readInt(buf);

            buf = new byte[2];
            n = stream.read(buf);
            result.totalLevel = ByteDecoder.readShort(buf);

            n = stream.read();
            result.totalFlag = (byte) n;

            buf = new byte[4];
            n = stream.read(buf);
            result.spread = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.spreadValue = ByteDecoder.readLong(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.spreadQty = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            // Offsets 132–139, followed immediately by the single bidFlag byte at 140.
            result.bidVolume = ByteDecoder.readLong(buf);

            n = stream.read();
            result.bidFlag = (byte) n;

            buf = new byte[20];
            n = stream.read(buf);
            result.bidCode = ByteDecoder.readString(buf, 20);

            buf = new byte[4];
            n = stream.read(buf);
            result.bidPrice = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.bidQty = ByteDecoder.readInt(buf);

            buf = new byte[2];
            n = stream.read(buf);
            result.bidLevel = ByteDecoder.readShort(buf);

            n = stream.read();
            result.bidType = (byte) n;

            buf = new byte[4];
            n = stream.read(buf);
            result.askPrice = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.askVolume = ByteDecoder.readLong(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.askQty = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.askTotal = ByteDecoder.readLong(buf);

            n = stream.read();
            result.askFlag = (byte) n;

            buf = new byte[20];
            n = stream.read(buf);
            result.askCode = ByteDecoder.readString(buf, 20);

            buf = new byte[4];
            n = stream.read(buf);
            // Read as a 4-byte int, unlike the 2-byte level fields around it, which places it at
            // 217–220 and lastPrice at 221.
            result.askLevel = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.lastPrice = ByteDecoder.readInt(buf);

            buf = new byte[2];
            n = stream.read(buf);
            result.lastLevel = ByteDecoder.readShort(buf);

            n = stream.read();
            result.lastFlag = (byte) n;

            buf = new byte[4];
            n = stream.read(buf);
            result.highPrice = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.highVolume = ByteDecoder.readLong(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.lowPrice = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.lowVolume = ByteDecoder.readLong(buf);

            n = stream.read();
            result.openFlag = (byte) n;

            buf = new byte[20];
            n = stream.read(buf);
            result.openCode = ByteDecoder.readString(buf, 20);

            buf = new byte[4];
            n = stream.read(buf);
            result.openPrice = ByteDecoder.readInt(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.closePrice = ByteDecoder.readInt(buf);

            buf = new byte[2];
            n = stream.read(buf);
            // Offsets 281–282, leaving marketFlag at 283 and the four market fields at 284–307.
            result.closeLevel = ByteDecoder.readShort(buf);

            n = stream.read();
            result.marketFlag = (byte) n;

            buf = new byte[4];
            n = stream.read(buf);
            result.marketPrice = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            result.marketVolume = ByteDecoder.readLong(buf);

            buf = new byte[4];
            n = stream.read(buf);
            result.marketQty = ByteDecoder.readInt(buf);

            buf = new byte[8];
            n = stream.read(buf);
            // The final field at 300–307 brings the total to 308 bytes. Any bytes in raw beyond
            // that are never read.
            result.marketTotal = ByteDecoder.readLong(buf);
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                // Runs on both success and failure. Closing a ByteArrayInputStream has no effect
                // on the record already filled.
                stream.close();
            } catch (Exception e) {
                // ignore
            }
        }
        // The same object is returned whether every field was read or an exception stopped
        // decoding early.
        return result;
    }

    /** Decoded quote record. */
    public static final class QuoteRecord {
        /**
         * Fields are declared in wire order and are filled only by decode, so adding or moving one
         * means changing the matching read in decode too.
         */
        public String symbol;          // String 22
        public byte status;            // 1 byte
        /**
         * The only char among the single-byte fields, so it holds the sign-extended value
         * described in decode rather than a plain byte.
         */
        public char market;            // 1 byte
        public byte typeFlag;          // 1 byte
        public byte subtype;           // 1 byte
        public byte category;          // 1 byte
        public byte exchangeFlag;      // 1 byte
        public byte sessionFlag;       // 1 byte
        public String name;            // String 20
        public int volume;             // 4 bytes
        public int amount;             // 4 bytes
        public short ratio;            // 2 bytes
        public byte tradeFlag;         // 1 byte
        public int tradeCount;         // 4 bytes
        public long tradeValue;        // 8 bytes
        public int tradeQty;           // 4 bytes
        public long tradeTotal;        // 8 bytes
        public byte tradeType;         // 1 byte
        public String remark;          // String 20
        public int totalQty;           // 4 bytes
        public int totalCount;         // 4 bytes
        public short totalLevel;       // 2 bytes
        public byte totalFlag;         // 1 byte
        public int spread;             // 4 bytes
        public long spreadValue;       // 8 bytes
        public int spreadQty;          // 4 bytes
        public long bidVolume;         // 8 bytes
        public byte bidFlag;           // 1 byte
        public String bidCode;         // String 20
        public int bidPrice;           // 4 bytes
        public int bidQty;             // 4 bytes
        public short bidLevel;         // 2 bytes
        public byte bidType;           // 1 byte
        public int askPrice;           // 4 bytes
        public long askVolume;         // 8 bytes
        public int askQty;             // 4 bytes
        public long askTotal;          // 8 bytes
        public byte askFlag;           // 1 byte
        public String askCode;         // String 20
        /**
         * An int to match the 4-byte read in decode, while lastLevel, closeLevel, bidLevel and
         * totalLevel are shorts.
         */
        public int askLevel;           // 4 bytes
        public int lastPrice;          // 4 bytes
        public short lastLevel;        // 2 bytes
        public byte lastFlag;          // 1 byte
        public int highPrice;          // 4 bytes
        public long highVolume;        // 8 bytes
        public int lowPrice;           // 4 bytes
        public long lowVolume;         // 8 bytes
        public byte openFlag;          // 1 byte
        public String openCode;        // String 20
        public int openPrice;          // 4 bytes
        public int closePrice;         // 4 bytes
        public short closeLevel;       // 2 bytes
        public byte marketFlag;        // 1 byte
        public int marketPrice;        // 4 bytes
        public long marketVolume;      // 8 bytes
        public int marketQty;          // 4 bytes
        public long marketTotal;       // 8 bytes
    }
}
