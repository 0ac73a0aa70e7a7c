/*
 * Decodes a detail reply into DetailInfo and supplies the mode and function code it is sent under.
 * The reply opens with a fixed 101-byte prefix: a 4-byte total, a 7-byte date, a 30-byte branch
 * and a 60-byte UTF-16LE name. Two length-prefixed strings follow, the address and the memo.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.time.PreciseDateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class DetailRequest extends KmmRequest {
    public DetailRequest(Activity activity, int screen) {
        super(activity, screen);
    }

    public static final class DetailInfo {
        public int total;
        public PreciseDateTime date;
        public String branch;
        public String name;
        public String address;
        public String memo;
    }

    /**
     * Any exception ends parsing and returns what was already set. Later fields stay null or zero.
     */
    public static DetailInfo parse(byte[] buffer) {
        DetailInfo result = new DetailInfo();
        ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
        try {
            byte[] intBuffer = new byte[4];
            stream.read(intBuffer);
            result.total = ByteDecoder.readInt(intBuffer);
            byte[] dateBuffer = new byte[7];
            stream.read(dateBuffer);
            result.date = new PreciseDateTime(dateBuffer);
            byte[] branchBuffer = new byte[30];
            stream.read(branchBuffer);
            result.branch = ByteDecoder.readString(branchBuffer, 30);

            byte[] nameBuffer = new byte[60];
            stream.read(nameBuffer);
            result.name = ByteDecoder.readStringCharset(nameBuffer, 60, "UTF-16LE");
            intBuffer = new byte[4];
            stream.read(intBuffer);
            // The prefix counts bytes, not characters, and is clamped to what remains. A prefix of
            // 10 gives 10 bytes, which UTF-16LE decodes as 5 characters.
            byte[] addressBuffer = new byte[boundedLength(ByteDecoder.readInt(intBuffer), stream)];
            stream.read(addressBuffer);
            result.address = ByteDecoder.readStringCharset(addressBuffer, addressBuffer.length, "UTF-16LE");
            intBuffer = new byte[4];
            stream.read(intBuffer);
            byte[] textBuffer = new byte[boundedLength(ByteDecoder.readInt(intBuffer), stream)];
            stream.read(textBuffer);
            // Unlike the address, the memo is decoded with readString, not UTF-16LE.
            result.memo = ByteDecoder.readString(textBuffer, textBuffer.length);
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
     * Returns the bytes BitUtil.intToBytes gives for length, or an empty array if that call
     * throws.
     */
    public static byte[] encodeLength(int length) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(BitUtil.intToBytes(length));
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
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        // handleResponse accepts only packets whose sequence equals this code.
        return 623906829;
    }
}
