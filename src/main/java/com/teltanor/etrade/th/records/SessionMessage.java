package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.task.ShortBytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class SessionMessage extends KmmRequest {

    /**
     * The constructor of the message.
     *
     * @param target  the owning activity.
     * @param session the assigned session ID.
     */
    public SessionMessage(Activity target, int session) {
        super(target, session);
    }

    /**
     * Encodes the session request; the address is cut to 36 bytes.
     */
    public static byte[] encode(FixedRecord record, String ip, int port, short oob, byte three) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            // The fixed record bytes lead the request, with no length prefix.
            os.write(record.toBytes());
            // The address field is a fixed 36 bytes; a shorter IP is padded with zeros, and a
            // longer one is cut to 36 bytes.
            byte[] addr = new byte[36];
            // The default platform charset is used for the IP bytes.
            System.arraycopy(ip.getBytes(), 0, addr, 0, Math.min(ip.getBytes().length, 36));
            os.write(addr);
            // The port is a 4-byte int followed by a 2-byte short and a single byte, so the body
            // after the record is 36 + 4 + 2 + 1 = 43 bytes.
            os.write(BitUtil.intToBytes(port));
            os.write(ShortBytes.shortToBytes(oob));
            os.write(three);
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
     * Gets the function code of session on request.
     *
     * @return the session function code.
     */
    @Override
    public final int getFunctionCode() {
        return 0x25301007;
    }

    /**
     * Gets the mode code of session on request.
     *
     * @return the session mode code.
     */
    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * Decodes the session code record.
     *
     * @param data the byte array data.
     * @return the session code record.
     */
    public static SessionRecord decode(byte[] data) {
        SessionRecord message = new SessionRecord();
        ByteArrayInputStream is = new ByteArrayInputStream(data);

        try {
            byte[] buf = new byte[4];
            is.read(buf);
            // The session code is a 4-byte string; with shorter data the remaining bytes of the
            // buffer stay zero.
            message.code = ByteDecoder.readString(buf, 4);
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
     * The message record of session code.
     */
    public static final class SessionRecord {

        /**
         * The code of session.
         */
        public String code;
    }
}
