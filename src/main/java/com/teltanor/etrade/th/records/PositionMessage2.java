package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Position request; the response layout below is read strictly in order, so adding or moving a
 * field shifts every later offset.
 */
public final class PositionMessage2 extends KmmRequest {

    /**
     * The position message constructor.
     *
     * @param target  the owning activity.
     * @param session the assigned session ID.
     */
    public PositionMessage2(Activity target, int session) {
        super(target, session);
    }

    /**
     * Overrides to the function code of current request.
     *
     * @return the code of position request.
     */
    @Override
    public final int getFunctionCode() {
        return 0xa0000005;
    }

    /**
     * Overrides to the mode of current request.
     *
     * @return the mode of position request.
     */
    @Override
    public final int getMode() {
        return 3;
    }

    /**
     * Encodes the bytes of the message.
     *
     * @param symbol the requesting symbol of the message.
     * @return the encoded bytes of the message.
     */
    public static byte[] encode(Symbol symbol) {
        // Wraps the single symbol so the count prefix reads 1.
        return encode(new Symbol[]{symbol});
    }

    /**
     * Encodes the bytes of the message.
     *
     * @param symbols the requesting symbols of the message.
     * @return the encoded bytes of the message.
     */
    public static byte[] encode(List<Symbol> symbols) {
        // Converts the list to an array; an empty list yields just a count of 0.
        return encode(symbols.toArray(new Symbol[0]));
    }

    /**
     * Encodes the bytes of the message.
     *
     * @param symbols the requesting symbols of the message.
     * @return the encoded bytes of the message.
     */
    public static byte[] encode(Symbol[] symbols) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // The 4-byte symbol count comes first, followed by one 22-byte entry per symbol, so n
            // symbols produce 4 + 22n bytes; for example, 3 symbols give 70 bytes.
            os.write(BitUtil.intToBytes(symbols.length));
            for (int i = 0; i < symbols.length; i++) {
                Symbol locking = symbols[i];
                byte[] buf = new byte[22];
                buf[0] = locking.type;
                byte[] eId = locking.text.getBytes();
                // The code starts at offset 1 after the type byte, leaving at most 21 bytes for
                // it; a longer code throws and truncates the output silently.
                System.arraycopy(eId, 0, buf, 1, eId.length);
                os.write(buf);
            }
        } catch (Exception ignore) {
        } finally {
            try {
                os.close();
            } catch (Exception ignore) {
            }
        }
        return os.toByteArray();
    }

    /**
     * Decodes the position response.
     *
     * @param data the response raw data bytes.
     * @return the message contains transformed position data.
     */
    public static PositionRecord decode(byte[] data) {
        PositionRecord message = new PositionRecord();
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        try {
            // The fixed header is 22 bytes of account, 1 type byte and 20 bytes of order number,
            // 43 bytes in all.
            byte[] buf = new byte[22];
            is.read(buf);
            message.account = ByteDecoder.readString(buf, 22);
            message.type = (byte) is.read();
            buf = new byte[20];
            is.read(buf);
            message.orderNo = ByteDecoder.readString(buf, 20);
            buf = new byte[4];
            is.read(buf);
            // Numeric fields are read in a fixed sequence: five 4-byte ints, two 8-byte longs, two
            // ints, four longs, one byte, three ints, then three bytes, for 92 bytes after the
            // header.
            message.price = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.volume = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.bid = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.bidPrice = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.askPrice = ByteDecoder.readInt(buf);
            buf = new byte[8];
            is.read(buf);
            message.bidVolume = ByteDecoder.readLong(buf);
            buf = new byte[8];
            is.read(buf);
            message.askVolume = ByteDecoder.readLong(buf);
            buf = new byte[4];
            is.read(buf);
            message.count = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.flags = ByteDecoder.readInt(buf);
            buf = new byte[8];
            is.read(buf);
            message.packedVolume = ByteDecoder.readLong(buf);
            buf = new byte[8];
            is.read(buf);
            message.high = ByteDecoder.readLong(buf);
            buf = new byte[8];
            is.read(buf);
            message.buyVolume = ByteDecoder.readLong(buf);
            buf = new byte[8];
            is.read(buf);
            message.close = ByteDecoder.readLong(buf);
            // Single-byte reads yield -1 at end of data, which the cast turns into (byte) 0xff.
            message.flag = (byte) is.read();
            buf = new byte[4];
            is.read(buf);
            message.unitCount = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.sellAverage = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.buyAverage = ByteDecoder.readInt(buf);
            message.marketCode = (byte) is.read();
            message.tradeType = (byte) is.read();
            message.side = (byte) is.read();
        } catch (Exception ignore) {
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
        // A truncated response still returns a record, with zero or partial values in the missing
        // fields.
        return message;
    }

    /**
     * The position data of the message.
     */
    public static final class PositionRecord {

        /**
         * The authorized account.
         */
        public String account;
        /**
         * The subscribed order type.
         */
        public byte type;
        /**
         * The assigned order number.
         */
        public String orderNo;
        /**
         * The opening price; the previous close when flag is -1.
         */
        public int price;
        /**
         * The day's high; the limit-up price when flag is -1.
         */
        public int volume;
        /**
         * The day's low; the limit-down price when flag is -1.
         */
        public int bid;
        /**
         * The price quote of the best bid.
         */
        public int bidPrice;
        /**
         * The fields below are filled in wire order by decode, and their declaration order matches
         * it.
         */
        public int askPrice;
        public long bidVolume;
        public long askVolume;
        public int count;
        public int flags;
        public long packedVolume;
        public long high;
        public long buyVolume;
        public long close;
        public byte flag;
        public int unitCount;
        public int sellAverage;
        public int buyAverage;
        public byte marketCode;
        public byte tradeType;
        public byte side;
    }
}
