package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Holding request; encode and the response header follow the same layout as the position request.
 */
public final class HoldingMessage extends KmmRequest {

    /**
     * Encoding the bytes of the message.
     *
     * @param symbol the requesting symbol of the message.
     * @return the encoded bytes of the message.
     */
    public static byte[] encode(Symbol symbol) {
        return encode(new Symbol[]{symbol});
    }

    /**
     * Encoding the bytes of the message.
     *
     * @param symbols the requesting symbols of the message.
     * @return the encoded bytes of the message.
     */
    public static byte[] encode(List<Symbol> symbols) {
        return encode(symbols.toArray(new Symbol[0]));
    }

    /**
     * Encodes the bytes of the message.
     *
     * @param symbols the requesting symbols of the message.
     * @return the encoded bytes of the message.
     */
    private static byte[] encode(Symbol[] symbols) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // A 4-byte count precedes the entries, each of which is 22 bytes, giving 4 + 22n bytes
            // in total.
            os.write(BitUtil.intToBytes(symbols.length));
            for (int i = 0; i < symbols.length; i++) {
                Symbol locking = symbols[i];
                byte[] buf = new byte[22];
                buf[0] = locking.type;
                byte[] eId = locking.text.getBytes();
                // The symbol code may take at most 21 bytes; anything longer throws inside the
                // try, and the result holds only what was written before the failure.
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
     * The holding record message constructor.
     *
     * @param target  the owning activity.
     * @param session the assigned session ID.
     */
    public HoldingMessage(Activity target, int session) {
        super(target, session);
    }

    @Override
    public final int getFunctionCode() {
        return 0xa0000006;
    }

    @Override
    public final int getMode() {
        return 3;
    }

    /**
     * Decodes holding record.
     *
     * @param data the message data.
     * @return the decoded holding data.
     */
    public static HoldingRecord decode(byte[] data) {
        HoldingRecord message = new HoldingRecord();
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        try {
            // The 43-byte header comes first: 22 bytes of account, 1 type byte and 20 bytes of
            // order number.
            byte[] buf = new byte[22];
            is.read(buf);
            message.account = ByteDecoder.readString(buf, 22);
            message.symbolType = (byte) is.read();
            buf = new byte[20];
            is.read(buf);
            message.symbolText = ByteDecoder.readString(buf, 20);
            buf = new byte[4];
            is.read(buf);
            // Eleven 4-byte ints follow in a fixed order, so a complete record is 43 + 44 = 87
            // bytes.
            message.price = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.volume = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.bid = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.ask = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.previous = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.open = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.high = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.low = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.close = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.lot = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.rate = ByteDecoder.readInt(buf);
        } catch (Exception ignore) {
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
        // Missing trailing bytes are not detected, and those fields stay 0.
        return message;
    }

    /**
     * The data of holding record.
     */
    public static final class HoldingRecord {

        /**
         * The authorized account.
         */
        public String account;
        /**
         * The subscribed order type.
         */
        public byte symbolType;
        /**
         * The assigned order number.
         */
        public String symbolText;
        /**
         * The price quote of last deal.
         */
        public int price;
        /**
         * The accumulated volume.
         */
        public int volume;
        /**
         * The price quote of the best bid.
         */
        public int bid;
        /**
         * The price quote of the best ask.
         */
        public int ask;
        /**
         * The price quote of the previous close.
         */
        public int previous;
        /**
         * The price quote of opening.
         */
        public int open;
        /**
         * The price quote of highest.
         */
        public int high;
        /**
         * The price quote of lowest.
         */
        public int low;
        /**
         * The price quote of closing.
         */
        public int close;
        /**
         * The lot number.
         */
        public int lot;
        /**
         * The rate of the price.
         */
        public int rate;
    }
}
