package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Request and response codec for function code 0x23300001. All multi-byte fields are decoded
 * through ByteDecoder in the fixed order below, so field order and widths must match the peer byte
 * for byte.
 */
public final class BatchCodec extends KmmRequest {

    public BatchCodec(Activity activity, int taskId) { super(activity, taskId); }

    /**
     * One position record on the wire is 87 bytes: 22 key, 1 kind, 20 code, 4+4+4, 8+8, 4 rank, 2
     * lot, 4 limit, four single bytes, 2 note.
     */
    public static final class PositionEntry {
        public FixedRecord key;
        public byte kind;
        public String code; // Str20
        public int count;
        public int quantity;
        public int cost;
        public long value;
        public long marketValue;
        public int rank;
        public short lot;
        public int limit;
        public char sideA, sideB, sideC;
        public byte flags;
        public String note; // Str2
    }

    /**
     * One account record on the wire is 108 bytes: 22 key, 1 kind, 20 code, 1 level, 4+4+4, 8+8,
     * 4+4, 8+8, 1 status, 4 flags, 2 extra, 4 stamp, 1 marker.
     */
    public static final class AccountEntry {
        public FixedRecord key;
        public byte kind;
        public String code; // Str20
        public char level;
        public int volume;
        public int count;
        public int amount;
        public long bid;
        public long ask;
        public int rank;
        public int lot;
        public long balance;
        public long limit;
        public char status;
        public int flags;
        public short extra;
        public int stamp;
        public char marker;
    }

    /** 批次回報容器 */
    public static final class BatchResult {
        public List<PositionEntry> entries = new ArrayList<>();
        public List<AccountEntry> accounts = new ArrayList<>();
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 0x23300001;
    }

    /** 解析批次回報 */
    public static BatchResult parseBatch(byte[] data) {
        BatchResult r = new BatchResult();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            byte[] b4 = new byte[4];
            bis.read(b4);
            int entryCount = ByteDecoder.readInt(b4);
            // The available() guard stops at end of data even if the count is larger. A record cut
            // short is still added, with its missing bytes left as zero, and single-byte reads
            // past the end give -1.
            for (int i = 0; i < entryCount && bis.available() > 0; i++) {
                PositionEntry e = new PositionEntry();
                byte[] r22 = new byte[22];
                bis.read(r22);
                e.key = new FixedRecord(r22);
                e.kind = (byte) bis.read();
                byte[] s20 = new byte[20];
                bis.read(s20);
                e.code = ByteDecoder.readString(s20, 20);
                byte[] u4 = new byte[4];
                bis.read(u4);
                e.count = ByteDecoder.readInt(u4);
                byte[] i4 = new byte[4];
                bis.read(i4);
                e.quantity = ByteDecoder.readInt(i4);
                byte[] u4b = new byte[4];
                bis.read(u4b);
                e.cost = ByteDecoder.readInt(u4b);
                byte[] i8 = new byte[8];
                bis.read(i8);
                e.value = ByteDecoder.readLong(i8);
                byte[] i8b = new byte[8];
                bis.read(i8b);
                e.marketValue = ByteDecoder.readLong(i8b);
                byte[] u4c = new byte[4];
                bis.read(u4c);
                e.rank = ByteDecoder.readInt(u4c);
                byte[] s2 = new byte[2];
                bis.read(s2);
                e.lot = ByteDecoder.readShort(s2);
                byte[] i4b = new byte[4];
                bis.read(i4b);
                e.limit = ByteDecoder.readInt(i4b);
                e.sideA = (char) bis.read();
                e.sideB = (char) bis.read();
                e.sideC = (char) bis.read();
                e.flags = (byte) bis.read();
                byte[] s2b = new byte[2];
                bis.read(s2b);
                e.note = ByteDecoder.readString(s2b, 2);
                r.entries.add(e);
            }

            // This count is read only after exactly entryCount position records were consumed. If
            // the data ran out early, this reads nothing and acctCount decodes from four zero
            // bytes.
            byte[] b4b = new byte[4];
            bis.read(b4b);
            int acctCount = ByteDecoder.readInt(b4b);
            for (int i = 0; i < acctCount && bis.available() > 0; i++) {
                AccountEntry a = new AccountEntry();
                byte[] r22 = new byte[22];
                bis.read(r22);
                a.key = new FixedRecord(r22);
                a.kind = (byte) bis.read();
                byte[] s20 = new byte[20];
                bis.read(s20);
                a.code = ByteDecoder.readString(s20, 20);
                a.level = (char) bis.read();
                byte[] u4 = new byte[4];
                bis.read(u4);
                a.volume = ByteDecoder.readInt(u4);
                byte[] u4b = new byte[4];
                bis.read(u4b);
                a.count = ByteDecoder.readInt(u4b);
                byte[] u4c = new byte[4];
                bis.read(u4c);
                a.amount = ByteDecoder.readInt(u4c);
                byte[] i8 = new byte[8];
                bis.read(i8);
                a.bid = ByteDecoder.readLong(i8);
                byte[] i8b = new byte[8];
                bis.read(i8b);
                a.ask = ByteDecoder.readLong(i8b);
                byte[] u4d = new byte[4];
                bis.read(u4d);
                a.rank = ByteDecoder.readInt(u4d);
                byte[] u4e = new byte[4];
                bis.read(u4e);
                a.lot = ByteDecoder.readInt(u4e);
                byte[] i8c = new byte[8];
                bis.read(i8c);
                a.balance = ByteDecoder.readLong(i8c);
                byte[] i8d = new byte[8];
                bis.read(i8d);
                a.limit = ByteDecoder.readLong(i8d);
                a.status = (char) bis.read();
                byte[] i4 = new byte[4];
                bis.read(i4);
                a.flags = ByteDecoder.readInt(i4);
                byte[] s2x = new byte[2];
                bis.read(s2x);
                a.extra = ByteDecoder.readShort(s2x);
                byte[] u4f = new byte[4];
                bis.read(u4f);
                a.stamp = ByteDecoder.readInt(u4f);
                a.marker = (char) bis.read();
                // 標記為 'N' 時不帶 limit
                if (a.marker == 'N') a.limit = 0;
                r.accounts.add(a);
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

    // ------- 編碼 -------

    public static byte[] encodeSingle(FixedRecord record) {
        return encodeAll(new FixedRecord[] {record});
    }

    /**
     * Writes a count of 1, the record, the symbol type byte, and the symbol text in a 20-byte
     * zero-padded field. Text longer than 20 bytes in the platform charset is cut at 20 bytes,
     * which may split a multibyte character.
     */
    public static byte[] encodeWithJob(FixedRecord record, Symbol symbol) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(BitUtil.intToBytes(1));
            bos.write(record.toBytes());
            bos.write(symbol.type);
            byte[] str20 = new byte[20];
            byte[] txt = symbol.text.getBytes();
            System.arraycopy(txt, 0, str20, 0, Math.min(txt.length, 20));
            bos.write(str20);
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
     * Each record is followed by 21 zero bytes, a kind byte and an empty 20-byte code, which keeps
     * the per-record layout the same as encodeWithJob. An empty array produces just the 4-byte
     * count 0.
     */
    public static byte[] encodeAll(FixedRecord[] records) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(BitUtil.intToBytes(records.length));
            for (int i = 0; i < records.length; i++) {
                bos.write(records[i].toBytes());
                bos.write(new byte[1]);
                bos.write(new byte[20]);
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
}
