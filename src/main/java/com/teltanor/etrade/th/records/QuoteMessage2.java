package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Quote request; its encoding is identical to that of the position and holding requests, and only
 * the function code differs.
 */
public final class QuoteMessage2 extends KmmRequest {

    /**
     * Encodes the bytes of the message.
     *
     * @param symbol the requesting symbol of the message.
     * @return the encoded bytes of the message.
     */
    public static byte[] encode(Symbol symbol) {
        return encode(new Symbol[]{symbol});
    }

    /**
     * Encodes the bytes of the message.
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
    public static byte[] encode(Symbol[] symbols) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // Count prefix, then 22-byte entries; for example, 2 symbols produce 4 + 44 = 48
            // bytes.
            os.write(BitUtil.intToBytes(symbols.length));
            for (int i = 0; i < symbols.length; i++) {
                Symbol locking = symbols[i];
                byte[] buf = new byte[22];
                buf[0] = locking.type;
                byte[] eId = locking.text.getBytes();
                // A code longer than 21 bytes throws, and the exception is swallowed, leaving a
                // truncated request.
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
     * Quote message constructor.
     *
     * @param target  the owning activity.
     * @param session the assigned session ID.
     */
    public QuoteMessage2(Activity target, int session) {
        super(target, session);
    }

    @Override
    public final int getFunctionCode() {
        return 0xa000000b;
    }

    @Override
    public final int getMode() {
        return 3;
    }

    /**
     * Decodes quote record.
     *
     * @param data the message data.
     * @return the decoded quote data.
     */
    public static QuoteRecord decode(byte[] data) {
        QuoteRecord message = new QuoteRecord();
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        try {
            // The decode starts with the same 43-byte header as the other records.
            byte[] buf = new byte[22];
            is.read(buf);
            message.account = ByteDecoder.readString(buf, 22);
            message.type = (byte) is.read();
            buf = new byte[20];
            is.read(buf);
            message.orderNo = ByteDecoder.readString(buf, 20);
            buf = new byte[4];
            is.read(buf);
            // The body is an int, three longs interleaved with ints, then three ints, totalling
            // 4+8+8+4+4+8+4+4+4 = 48 bytes.
            message.count = ByteDecoder.readInt(buf);
            buf = new byte[8];
            is.read(buf);
            message.amount = ByteDecoder.readLong(buf);
            buf = new byte[8];
            is.read(buf);
            message.balance = ByteDecoder.readLong(buf);
            buf = new byte[4];
            is.read(buf);
            message.rate = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.lot = ByteDecoder.readInt(buf);
            buf = new byte[8];
            is.read(buf);
            message.value = ByteDecoder.readLong(buf);
            buf = new byte[4];
            is.read(buf);
            message.code = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.status = ByteDecoder.readInt(buf);
            buf = new byte[4];
            is.read(buf);
            message.flag = ByteDecoder.readInt(buf);
        } catch (Exception ignore) {
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
        return message;
    }

    /**
     * Fields are declared in the same order decode reads them.
     */
    public static final class QuoteRecord {

        public String account;
        public byte type;
        public String orderNo;
        public int count;
        public long amount;
        public long balance;
        public int rate;
        public int lot;
        public long value;
        public int code;
        public int status;
        public int flag;
    }
}
