/*
 * Requests a list under a short prefix and decodes the reply into ListItem entries, each with an
 * index, a date, a code and a UTF-16LE title. build writes a fixed 11-byte request. parse reads a
 * count and then 101-byte records until that count is reached or the data runs out.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.time.PreciseDateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ListRequest extends KmmRequest {
    public ListRequest(Activity activity, int screen) {
        super(activity, screen);
    }


    public static final class ListResult {
        public List<ListItem> items;

        public ListResult() {
            this.items = new ArrayList<>();
        }
    }

    public static final class ListItem {
        public int index;
        public PreciseDateTime date;
        public String code;
        public String title;
    }

    /**
     * An exception stops parsing but keeps the items already added.
     */
    public static ListResult parse(byte[] buffer) {
        ListResult result = new ListResult();
        ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
        try {
            byte[] intBuffer = new byte[4];
            byte[] dateBuffer;
            byte[] codeBuffer;
            byte[] subjectBuffer;
            stream.read(intBuffer);
            int length = ByteDecoder.readInt(intBuffer);
            // The available check stops a count larger than the data: a count of 5 over 4 + 202
            // bytes yields 2 items. A trailing partial record is still added, with zeros where
            // bytes were missing.
            for (int i = 0; i < length && stream.available() > 0; i++) {
                ListItem item = new ListItem();
                intBuffer = new byte[4];
                stream.read(intBuffer);
                item.index = ByteDecoder.readInt(intBuffer);
                dateBuffer = new byte[7];
                stream.read(dateBuffer);
                item.date = new PreciseDateTime(dateBuffer);
                codeBuffer = new byte[30];
                stream.read(codeBuffer);
                item.code = ByteDecoder.readString(codeBuffer, 30);
                subjectBuffer = new byte[60];
                stream.read(subjectBuffer);
                item.title = ByteDecoder.readStringCharset(subjectBuffer, 60, "UTF-16LE");
                result.items.add(item);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Serialize
     * @param prefix
     * {
     *  char[7] - prefix, zero padded
     *  int32_t - 20
     * }
     */
    public static byte[] build(String prefix) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            byte[] prefixBuffer;
            prefixBuffer = new byte[7];
            // Uses default-charset bytes, truncated to 7 or zero-padded. A null prefix throws
            // before any write and yields an empty array.
            byte[] intBuffer = prefix.getBytes();
            System.arraycopy(intBuffer, 0, prefixBuffer, 0, Math.min(intBuffer.length, prefixBuffer.length));
            stream.write(prefixBuffer);
            // The constant 20 follows the prefix as 4 bytes, making 11 bytes in all.
            stream.write(BitUtil.intToBytes(20));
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
        return 623906828;
    }
}
