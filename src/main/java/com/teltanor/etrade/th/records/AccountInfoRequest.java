/*
 * Builds the request payload for one KmmRequest call and decodes its reply into an AccountInfo.
 * The static build and parse methods do the encoding and decoding, while the instance supplies the
 * mode and function code that send uses.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class AccountInfoRequest extends KmmRequest {
    public AccountInfoRequest(Activity activity, int screen) {
        super(activity, screen);
    }

    public static final class AccountInfo {
        public String userId;
        public String userName;
    }

    /**
     * Reads a 4-byte id, a 4-byte length n and then n bytes of name. Any exception ends the parse
     * and returns the fields set so far, so userName stays null if it fails.
     */
    public static AccountInfo parse(byte[] buffer) {
        AccountInfo result = new AccountInfo();
        ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
        try {
            byte[] intBuffer = new byte[4];
            byte[] userIdBuffer;
            byte[] userNameBuffer;
            userIdBuffer = new byte[4];
            stream.read(userIdBuffer);
            result.userId = ByteDecoder.readString(userIdBuffer, 4);
            stream.read(intBuffer);
            // The claimed length is clamped to the bytes left: a length of 50 with 10 bytes
            // remaining allocates 10. A negative length still throws, and the catch swallows it.
            userNameBuffer = new byte[boundedLength(ByteDecoder.readInt(intBuffer), stream)];
            stream.read(userNameBuffer);
            result.userName = ByteDecoder.readString(userNameBuffer, userNameBuffer.length);
        } catch (Exception ignored) {
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private static int boundedLength(int length, ByteArrayInputStream stream) {
        return Math.min(length, stream.available());
    }

    /**
     * Serialize
     * @param clientId
     * {
     *  char[36] - client id, zero padded
     *  byte - 0
     * }
     */
    public static byte[] build(String clientId) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            byte[] intBuffer;
            byte[] textBuffer;
            //clientId
            textBuffer = new byte[36];
            // Uses default-charset bytes, truncated to 36 or zero-padded. For example, "AB" gives
            // 2 bytes, 34 zeros and the final 0, 37 bytes in all. A null id throws before any
            // write, so the result is then empty.
            intBuffer = clientId.getBytes();
            System.arraycopy(intBuffer, 0, textBuffer, 0, Math.min(intBuffer.length, textBuffer.length));
            stream.write(textBuffer);
            stream.write(0);
        } catch (Exception ignored) {
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        return stream.toByteArray();
    }

    @Override
    public final int getMode() {
        // Mode 1 makes send arm the request timeout.
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 623906824;
    }
}
