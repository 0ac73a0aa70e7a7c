package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Codec for function code 0x23300002. A response slot is 61 bytes: 22 key, 1 kind, 20 code, 4
 * quantity, 4 cost, 8 value, and two flag bytes.
 */
public final class ListCodec extends KmmRequest {

    public ListCodec(Activity activity, int taskId) { super(activity, taskId); }

    public static final class Request {
        public FixedRecord key;
        public byte kind;
        public String code; // Str20
    }

    public static final class Slot {
        public FixedRecord key;
        public byte kind;
        public String code; // Str20
        public int quantity;
        public int cost;
        public long value;
        public char flagA;
        public char flagB;
    }

    /** 回報容器 */
    public static final class Result {
        public List<Slot> slots = new ArrayList<>();
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 0x23300002;
    }

    /**
     * Always writes a count of 1 and exactly one record built from list[0]; the other elements are
     * not encoded. A null or empty array, or a null key or code, throws inside the try block,
     * which leaves only the 4-byte count in the output.
     */
    public static byte[] encodeRequest(Request[] list) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(BitUtil.intToBytes(1));
            int limit = 0;
            for (int i = 0; i <= limit; i++) {
                bos.write(list[0].key.toBytes()); // 來自 Request.key
                bos.write(list[0].kind); // 來自 Request.kind
                byte[] str20 = new byte[20];
                byte[] code = list[0].code.getBytes(); // 來自 Request.code
                // The code field is fixed at 20 bytes. Longer text is truncated, and shorter text
                // is padded with zeros.
                System.arraycopy(code, 0, str20, 0, Math.min(code.length, 20));
                bos.write(str20);
            }
        } catch (Exception e) {
        } finally {
            try {
                bos.close();
            } catch (Exception ignored) {
            }
        }
        return bos.toByteArray();
    }

    /**
     * Parsing follows the same rules as BatchCodec.parseBatch: it stops at end of data or on the
     * first exception, and returns the slots read so far.
     */
    public static Result parseList(byte[] data) {
        Result r = new Result();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            byte[] b4 = new byte[4];
            bis.read(b4);
            int count = ByteDecoder.readInt(b4);
            for (int i = 0; i < count && bis.available() > 0; i++) {
                Slot s = new Slot();
                byte[] r22 = new byte[22];
                bis.read(r22);
                s.key = new FixedRecord(r22);
                s.kind = (byte) bis.read();
                byte[] s20 = new byte[20];
                bis.read(s20);
                s.code = ByteDecoder.readString(s20, 20);
                byte[] u4 = new byte[4];
                bis.read(u4);
                s.quantity = ByteDecoder.readInt(u4);
                byte[] i4 = new byte[4];
                bis.read(i4);
                s.cost = ByteDecoder.readInt(i4);
                byte[] i8 = new byte[8];
                bis.read(i8);
                s.value = ByteDecoder.readLong(i8);
                s.flagA = (char) bis.read();
                s.flagB = (char) bis.read();
                r.slots.add(s);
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
