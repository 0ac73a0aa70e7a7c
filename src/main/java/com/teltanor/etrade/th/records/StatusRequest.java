/*
 * Builds a status request from a country, a branch and an account, and decodes the reply into a
 * 4-character text. The request opens with the byte 32 and a FixedRecord made from the country. A
 * padded branch and a length-prefixed account follow.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class StatusRequest extends KmmRequest {
    public StatusRequest(Activity activity, int screen) {
        super(activity, screen);
    }

    public static final class StatusResult {
        public String text;

        public StatusResult() {
        }
    }

    public static StatusResult parse(byte[] buffer) {
        StatusResult result = new StatusResult();
        ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
        try {
            byte[] textBuffer;

            textBuffer = new byte[4];
            stream.read(textBuffer);
            // Exactly 4 bytes are decoded. A shorter reply leaves zeros in the buffer, and an
            // exception leaves text null.
            result.text = ByteDecoder.readString(textBuffer, 4);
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
     * @param country
     * @param branch
     * @param account
     * byte - 32
     * record - 22 byte fixed record built from country
     * char[36] - branch, zero padded
     * int32_t - account length
     * char[n] - account
     */
    public static byte[] build(String country, String branch, String account) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            byte[] textBuffer;
            // An exception midway, such as from a null argument, returns only the bytes already
            // written.
            stream.write(32);
            // The record is made from 'I', the country, a zero char and an empty string, and
            // FixedRecord.toBytes decides its layout.
            stream.write(new FixedRecord('I', country, '\000', "").toBytes());
            textBuffer = new byte[36];
            byte[] intBuffer = branch.getBytes();
            // Branch bytes are truncated or zero-padded to 36.
            System.arraycopy(intBuffer, 0, textBuffer, 0, Math.min(intBuffer.length, textBuffer.length));
            stream.write(textBuffer);
            // The prefix is the account's char count, while the bytes come from getBytes. The two
            // agree only when each char encodes to one byte: "12345" writes 5 and then 5 bytes.
            stream.write(BitUtil.intToBytes(account.length()));
            stream.write(account.getBytes());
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
        return 623906827;
    }
}
