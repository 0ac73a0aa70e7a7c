package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.etrade.th.model.Symbol;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Each request exposes a fixed function code and mode through the overrides below; the base class
 * is constructed with the owning activity and the session ID.
 */
public final class ExtendedOrderMessage extends KmmRequest {

    /**
     * Extend order message constructor.
     *
     * @param target  the owning activity.
     * @param session the assigned session ID.
     */
    public ExtendedOrderMessage(Activity target, int session) {
        super(target, session);
    }

    @Override
    public final int getFunctionCode() {
        return 0xa0000003;
    }

    @Override
    public final int getMode() {
        return 0x00000003;
    }

    /**
     * Encodes the bytes array in the message.
     *
     * @param account the field ids asked for, one byte each.
     * @param symbols the targeted symbols; every field is asked for every symbol.
     * @return the encoded bytes array.
     */
    public static byte[] encode(byte[] account, Symbol[] symbols) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(BitUtil.intToBytes(account.length * symbols.length));
            // One entry per field and symbol, so the count written above is their product.
            for (int i = 0; i < account.length; i++) {
                for (int j = 0; j < symbols.length; j++) {
                    Symbol locking = symbols[j];
                    // Each entry is 22 bytes: the field byte, the symbol type byte, then the
                    // code bytes from offset 2; unused bytes stay zero.
                    byte[] buf = new byte[22];
                    buf[0] = account[i];
                    buf[1] = locking.type;
                    byte[] eId = locking.text.getBytes();
                    // The code may take at most 20 bytes; a longer code makes the copy throw, the
                    // exception is swallowed, and the output then ends with the entries before it.
                    System.arraycopy(eId, 0, buf, 2, eId.length);
                    os.write(buf);
                }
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
     * Decodes the extended order status record.
     *
     * @param data the byte array data.
     * @return the extended order status record.
     */
    public static ExtendedRecord decode(byte[] data) {
        ExtendedRecord message = new ExtendedRecord();
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        try {
            byte[] buf = new byte[22];
            is.read(buf);
            message.account = ByteDecoder.readString(buf, 22);
            message.market = (byte) is.read();
            buf = new byte[20];
            is.read(buf);
            message.code = ByteDecoder.readString(buf, 20);
            message.fieldId = (byte) is.read();
            // The status byte is masked to 0..255 so that codes above 0x7f, such as 0xce, match
            // their case labels.
            switch (message.fieldId & 0xff) {
                case 0x05:
                case 0x06:
                case 0x09:
                case 0x0a:
                case 0x0b:
                case 0x0c:
                case 0x23:
                case 0x2b:
                case 0x2c:
                case 0xce:
                    // For these status codes the record ends in an 8-byte timestamp, and quantity
                    // stays 0.
                    buf = new byte[8];
                    is.read(buf);
                    message.timestamp = ByteDecoder.readLong(buf);
                    break;
                default:
                    // Every other status is followed by a 4-byte quantity, and timestamp stays 0.
                    buf = new byte[4];
                    is.read(buf);
                    message.value = ByteDecoder.readInt(buf);
            }
        } catch (Exception ignore) {
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
        // Short input is never reported: fields past the end of the data keep their defaults or
        // hold partly filled buffers.
        return message;
    }

    /**
     * Extended order status record.
     */
    public static final class ExtendedRecord {

        /**
         * The authorized account.
         */
        public String account;
        /**
         * The market of the symbol.
         */
        public byte market;
        /**
         * The symbol code.
         */
        public String code;
        /**
         * The requested field id.
         */
        public byte fieldId;
        /**
         * The 4-byte value of the field.
         */
        public int value;
        /**
         * The timestamp of order record.
         */
        public long timestamp;
    }
}
