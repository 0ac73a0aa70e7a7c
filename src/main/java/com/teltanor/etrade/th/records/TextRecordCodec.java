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

    public TextRecordCodec(Activity activity, int i) {
        super(activity, i);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    public static TextRecord parseText(byte[] bArr) {
        TextRecord textRecord = new TextRecord();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
        try {
            try {
                byte[] bArr2 = new byte[4];
                byteArrayInputStream.read(bArr2);
                textRecord.code = ByteDecoder.readInt(bArr2);
                // length-prefixed UTF-16LE text
                byte[] bArr3 = new byte[4];
                byteArrayInputStream.read(bArr3);
                int textLength = ByteDecoder.readInt(bArr3);
                if (textLength < 0 || textLength > byteArrayInputStream.available()) {
                    throw new IllegalArgumentException("text length out of range: " + textLength);
                }
                byte[] bArr4 = new byte[textLength];
                byteArrayInputStream.read(bArr4);
                textRecord.text = ByteDecoder.readStringCharset(bArr4, bArr4.length, "UTF-16LE");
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
