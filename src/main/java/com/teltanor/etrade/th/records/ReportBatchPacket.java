/*
 * Sends a batch of fixed records and decodes the reply as a report, using mode 3 where the other
 * packets here use 1. encode writes a record count and then each record's bytes in a 22-byte slot.
 * parse hands the whole stream to ReportCodec.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

public final class ReportBatchPacket extends KmmRequest {

    public ReportBatchPacket(Activity ctx, int funcCode) {
        super(ctx, funcCode);
    }

    @Override
    public int getMode() {
        return 3;
    }

    @Override
    public int getFunctionCode() {
        return 0xd3300002;
    }

    public static ReportCodec.Report parse(byte[] raw) {
        ByteArrayInputStream in = new ByteArrayInputStream(raw);
        ReportCodec.Report result = null;
        try {
            result = ReportCodec.readReport(in, true);
        } catch (Exception e) {
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
        // A failed read and a null report both give an empty Report, so callers never receive
        // null.
        return result != null ? result : new ReportCodec.Report();
    }

    public static byte[] encode(List<FixedRecord> records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int count = records.size();
            out.write(BitUtil.intToBytes(count));
            for (int i = 0; i < count; i++) {
                FixedRecord rec = records.get(i);
                byte[] pad = new byte[22];
                byte[] raw = rec.toBytes();
                // Each slot is zero-padded or cut at 22 bytes, so 3 records give the count
                // followed by 66 bytes.
                System.arraycopy(raw, 0, pad, 0, Math.min(22, raw.length));
                out.write(pad);
            }
        } catch (Exception e) {
        } finally {
            try { out.close(); } catch (Exception ignored) {}
        }
        return out.toByteArray();
    }
}
