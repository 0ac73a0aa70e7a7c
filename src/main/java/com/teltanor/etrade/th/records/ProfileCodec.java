package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Codec for function code 0xA1000004. The response is a 30-byte header (22 title, 2 year, 5
 * date-time, 1 count) followed by count detail entries of 5 bytes each.
 */
public final class ProfileCodec extends KmmRequest {

    public ProfileCodec(Activity activity, int taskId) { super(activity, taskId); }

    public static final class DetailEntry {
        public byte kind;
        public String name; // Str2
        public byte flagA;
        public byte status;
    }

    public static final class ProfileRecord {
        public String title; // Str22
        public short year;
        public byte month, day, hour, minute, second;
        public List<DetailEntry> details = new ArrayList<>();
    }

    @Override
    public final int getMode() {
        return 3;
    }

    @Override
    public final int getFunctionCode() {
        return 0xA1000004;
    }

    /**
     * The request is a count of 1 and a 22-byte title field that is all zeros.
     */
    public static byte[] encodeEmptyProfile() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(BitUtil.intToBytes(1));
            bos.write(new byte[22]); // Str22 空字串填 0
        } catch (Exception ignored) {
        } finally {
            try {
                bos.close();
            } catch (Exception ignored) {
            }
        }
        return bos.toByteArray();
    }

    public static ProfileRecord parseProfile(byte[] data) {
        ProfileRecord r = new ProfileRecord();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            byte[] titleBytes = new byte[22];
            bis.read(titleBytes);
            r.title = ByteDecoder.readString(titleBytes, 22); // Str22
            byte[] yearBytes = new byte[2];
            bis.read(yearBytes);
            r.year = ByteDecoder.readShort(yearBytes);
            r.month = (byte) bis.read();
            r.day = (byte) bis.read();
            r.hour = (byte) bis.read();
            r.minute = (byte) bis.read();
            r.second = (byte) bis.read();
            // The count is one unsigned byte, so it ranges from 0 to 255. At end of data read()
            // returns -1, and the loop does not run.
            int count = bis.read(); // 單一位元組的筆數
            // There is no end-of-data guard here. Once the data is exhausted, the remaining
            // entries are still added, with kind, flagA and status set to -1 and the name decoded from two
            // zero bytes.
            for (int i = 0; i < count; i++) {
                DetailEntry d = new DetailEntry();
                d.kind = (byte) bis.read();
                byte[] nameBytes = new byte[2];
                bis.read(nameBytes);
                d.name = ByteDecoder.readString(nameBytes, 2); // Str2
                d.flagA = (byte) bis.read();
                d.status = (byte) bis.read();
                r.details.add(d);
            }
        } catch (Exception e) {
        } finally {
            try {
                bis.close();
            } catch (Exception ignored) {
            }
        }
        return r;
    }
}
