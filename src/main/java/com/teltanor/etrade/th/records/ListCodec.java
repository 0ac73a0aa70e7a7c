/*
 * Builds list requests and decodes list responses for function 0x23300002. encodeRequest writes a
 * 4-byte count of 1 and one request record built from the first array element: key bytes, a kind
 * byte and a 20-byte code. parseList reads a 4-byte count and then fixed 61-byte Slot records from
 * a single stream. It stops at the count or when no bytes remain, and on an exception it keeps the
 * slots parsed so far.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ListCodec extends KmmRequest {

    public ListCodec(Activity activity, int taskId) { super(activity, taskId); }

    /**
     * Input for encodeRequest; its code is cut or zero-padded to 20 bytes when written.
     */
    public static final class Request {
        public FixedRecord key;
        public byte kind;
        public String code; // Str20
    }

    /**
     * One 61-byte response record: 22 key bytes, kind, a 20-byte code, two ints, a long and two
     * one-byte flags.
     */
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

    public static byte[] encodeRequest(Request[] list) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(BitUtil.intToBytes(1));
            int limit = 0;
            // With limit 0 the body runs once, and each pass reads list[0], so exactly one record
            // follows the count of 1.
            for (int i = 0; i <= limit; i++) {
                bos.write(list[0].key.toBytes()); // 來自 Request.key
                bos.write(list[0].kind); // 來自 Request.kind
                byte[] codeBytes = new byte[20];
                // The bytes come from the platform default charset; more than 20 are cut, and
                // fewer are zero-padded.
                byte[] code = list[0].code.getBytes(); // 來自 Request.code
                System.arraycopy(code, 0, codeBytes, 0, Math.min(code.length, 20));
                bos.write(codeBytes);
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

    public static Result parseList(byte[] data) {
        Result result = new Result();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            byte[] countBytes = new byte[4];
            bis.read(countBytes);
            int count = ByteDecoder.readInt(countBytes);
            // An entry started with fewer than 61 bytes left is still added, with missing bytes
            // zero and missing single bytes read as -1.
            for (int i = 0; i < count && bis.available() > 0; i++) {
                Slot slot = new Slot();
                byte[] keyBytes = new byte[22];
                bis.read(keyBytes);
                slot.key = new FixedRecord(keyBytes);
                slot.kind = (byte) bis.read();
                byte[] codeBytes = new byte[20];
                bis.read(codeBytes);
                slot.code = ByteDecoder.readString(codeBytes, 20);
                byte[] quantityBytes = new byte[4];
                bis.read(quantityBytes);
                slot.quantity = ByteDecoder.readInt(quantityBytes);
                byte[] costBytes = new byte[4];
                bis.read(costBytes);
                slot.cost = ByteDecoder.readInt(costBytes);
                byte[] valueBytes = new byte[8];
                bis.read(valueBytes);
                slot.value = ByteDecoder.readLong(valueBytes);
                // A raw byte widened to char, so end of stream gives 0xFFFF.
                slot.flagA = (char) bis.read();
                slot.flagB = (char) bis.read();
                result.slots.add(slot);
            }
        } catch (Exception e) {
        } finally {
            try {
                bis.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
