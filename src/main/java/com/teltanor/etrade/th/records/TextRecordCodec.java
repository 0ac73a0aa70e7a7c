/*
 * Decodes a reply holding an int code and a length-prefixed UTF-16LE string into a TextRecord. The
 * length is checked against the bytes left before the array is allocated. Any failure leaves the
 * record with whichever fields were already set.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;

public final class TextRecordCodec extends KmmRequest {

    public static final class TextRecord {
        public int code;
        public String text;
    }

    @Override
    public final int getFunctionCode() {
        return 540016642;
    }

    public TextRecordCodec(Activity activity, int screen) {
        super(activity, screen);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * Example: after the 4 code bytes, a length of 6 followed by six bytes decodes to three UTF-16
     * characters.
     */
    public static TextRecord parseText(byte[] data) {
        TextRecord textRecord = new TextRecord();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        try {
            try {
                byte[] codeBytes = new byte[4];
                byteArrayInputStream.read(codeBytes);
                textRecord.code = ByteDecoder.readInt(codeBytes);
                // length-prefixed UTF-16LE text
                byte[] lengthBytes = new byte[4];
                byteArrayInputStream.read(lengthBytes);
                int textLength = ByteDecoder.readInt(lengthBytes);
                // The check keeps a large or negative length from allocating an array the data
                // cannot fill. The IllegalArgumentException is caught by the handler below, so the
                // record comes back with code set and text null.
                if (textLength < 0 || textLength > byteArrayInputStream.available()) {
                    throw new IllegalArgumentException("text length out of range: " + textLength);
                }
                // A length of 0 passes the check and gives an empty array.
                byte[] textBytes = new byte[textLength];
                byteArrayInputStream.read(textBytes);
                textRecord.text = ByteDecoder.readStringCharset(textBytes, textBytes.length, "UTF-16LE");
                try {
                    byteArrayInputStream.close();
                } catch (Exception e) {
                }
            } catch (Exception e2) {
                try {
                    byteArrayInputStream.close();
                } catch (Exception e3) {
                }
            }
            return textRecord;
        } catch (Throwable th) {
            try {
                byteArrayInputStream.close();
            } catch (Exception e4) {
            }
            throw th;
        }
    }
}
