/*
 * Encodes requests and decodes batch responses for function 0x23300001 as flat byte layouts.
 * parseBatch walks one ByteArrayInputStream through two count-prefixed sections: position entries
 * of 87 bytes each, then account entries of 108 bytes each. The account count is therefore found
 * only after every position byte has been consumed. The encoders write a 4-byte count followed by
 * per-record blocks of key bytes, one kind byte and a 20-byte code. encodeSingle goes through
 * encodeAll, which leaves kind and code zeroed, while encodeWithJob fills them from a Symbol.
 * Exceptions in either direction are swallowed, and whatever was built so far is returned.
 */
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

public final class BatchCodec extends KmmRequest {

    public BatchCodec(Activity activity, int taskId) { super(activity, taskId); }

    /**
     * One 87-byte position record, read in field order: 22 key bytes, kind, a 20-byte code, three
     * ints, two longs, an int, a short, an int, four single bytes and a 2-byte note.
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
     * One 108-byte account record whose field order is the read order in parseBatch. lot is a
     * 4-byte int here but a 2-byte short in PositionEntry.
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
        /**
         * Its own 8 bytes are always read, and parseBatch then overwrites the value with 0 when
         * marker is 'N'.
         */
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

    /**
     * Constant mode for the KmmRequest base; BatchCodec and ListCodec return 1, while the other
     * codecs in this package return 3.
     */
    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * Function code for this request; each codec in the package returns a different constant.
     */
    @Override
    public final int getFunctionCode() {
        return 0x23300001;
    }

    /** 解析批次回報 */
    public static BatchResult parseBatch(byte[] data) {
        // Both lists start empty, so empty or unreadable data yields an empty BatchResult rather
        // than null.
        BatchResult result = new BatchResult();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        try {
            byte[] entryCountBytes = new byte[4];
            // ByteArrayInputStream.read fills only as many bytes as remain and leaves the rest 0,
            // so short input produces zeroed fields instead of an exception.
            bis.read(entryCountBytes);
            int entryCount = ByteDecoder.readInt(entryCountBytes);
            // The available() check only stops the loop before an entry starts; if data ends
            // mid-entry, that entry is still added with missing bytes zero. For example, count 3
            // with 100 bytes of data gives one full entry, then a second built from the 9
            // remaining bytes, and then the loop stops.
            for (int i = 0; i < entryCount && bis.available() > 0; i++) {
                PositionEntry entry = new PositionEntry();
                // The key is always the first 22 bytes of an entry, handed to FixedRecord
                // unchanged.
                byte[] keyBytes = new byte[22];
                bis.read(keyBytes);
                entry.key = new FixedRecord(keyBytes);
                // read() returns an int; the byte cast keeps the low 8 bits, and end of stream
                // becomes -1.
                entry.kind = (byte) bis.read();
                byte[] codeBytes = new byte[20];
                bis.read(codeBytes);
                entry.code = ByteDecoder.readString(codeBytes, 20);
                byte[] countBytes = new byte[4];
                bis.read(countBytes);
                entry.count = ByteDecoder.readInt(countBytes);
                byte[] quantityBytes = new byte[4];
                bis.read(quantityBytes);
                entry.quantity = ByteDecoder.readInt(quantityBytes);
                byte[] costBytes = new byte[4];
                bis.read(costBytes);
                entry.cost = ByteDecoder.readInt(costBytes);
                byte[] valueBytes = new byte[8];
                bis.read(valueBytes);
                entry.value = ByteDecoder.readLong(valueBytes);
                byte[] marketValueBytes = new byte[8];
                bis.read(marketValueBytes);
                entry.marketValue = ByteDecoder.readLong(marketValueBytes);
                byte[] rankBytes = new byte[4];
                bis.read(rankBytes);
                entry.rank = ByteDecoder.readInt(rankBytes);
                byte[] lotBytes = new byte[2];
                bis.read(lotBytes);
                // lot takes 2 bytes here, unlike the 4-byte lot in account entries, which shifts
                // every later offset.
                entry.lot = ByteDecoder.readShort(lotBytes);
                byte[] limitBytes = new byte[4];
                bis.read(limitBytes);
                entry.limit = ByteDecoder.readInt(limitBytes);
                // Each side flag is one raw byte widened to char, so values are 0-255, or 0xFFFF
                // once the stream is exhausted.
                entry.sideA = (char) bis.read();
                entry.sideB = (char) bis.read();
                entry.sideC = (char) bis.read();
                entry.flags = (byte) bis.read();
                byte[] noteBytes = new byte[2];
                bis.read(noteBytes);
                entry.note = ByteDecoder.readString(noteBytes, 2);
                result.entries.add(entry);
            }

            // The account count starts immediately after the last position byte consumed; with 2
            // full positions it sits at offset 4 + 2 × 87 = 178.
            byte[] acctCountBytes = new byte[4];
            bis.read(acctCountBytes);
            int acctCount = ByteDecoder.readInt(acctCountBytes);
            // Same guard as the position loop, so a partial trailing account is still added with
            // zero or -1 fields.
            for (int i = 0; i < acctCount && bis.available() > 0; i++) {
                AccountEntry account = new AccountEntry();
                byte[] keyBytes = new byte[22];
                bis.read(keyBytes);
                account.key = new FixedRecord(keyBytes);
                account.kind = (byte) bis.read();
                byte[] codeBytes = new byte[20];
                bis.read(codeBytes);
                account.code = ByteDecoder.readString(codeBytes, 20);
                account.level = (char) bis.read();
                byte[] volumeBytes = new byte[4];
                bis.read(volumeBytes);
                account.volume = ByteDecoder.readInt(volumeBytes);
                byte[] countBytes = new byte[4];
                bis.read(countBytes);
                account.count = ByteDecoder.readInt(countBytes);
                byte[] amountBytes = new byte[4];
                bis.read(amountBytes);
                account.amount = ByteDecoder.readInt(amountBytes);
                byte[] bidBytes = new byte[8];
                bis.read(bidBytes);
                account.bid = ByteDecoder.readLong(bidBytes);
                byte[] askBytes = new byte[8];
                bis.read(askBytes);
                account.ask = ByteDecoder.readLong(askBytes);
                byte[] rankBytes = new byte[4];
                bis.read(rankBytes);
                account.rank = ByteDecoder.readInt(rankBytes);
                byte[] lotBytes = new byte[4];
                bis.read(lotBytes);
                account.lot = ByteDecoder.readInt(lotBytes);
                byte[] balanceBytes = new byte[8];
                bis.read(balanceBytes);
                account.balance = ByteDecoder.readLong(balanceBytes);
                byte[] limitBytes = new byte[8];
                bis.read(limitBytes);
                account.limit = ByteDecoder.readLong(limitBytes);
                account.status = (char) bis.read();
                byte[] flagsBytes = new byte[4];
                bis.read(flagsBytes);
                account.flags = ByteDecoder.readInt(flagsBytes);
                byte[] extraBytes = new byte[2];
                bis.read(extraBytes);
                account.extra = ByteDecoder.readShort(extraBytes);
                byte[] stampBytes = new byte[4];
                bis.read(stampBytes);
                account.stamp = ByteDecoder.readInt(stampBytes);
                account.marker = (char) bis.read();
                // 標記為 'N' 時不帶 limit
                if (account.marker == 'N') account.limit = 0;
                result.accounts.add(account);
            }
        } catch (Exception e) {
        } finally {
            try {
                bis.close();
            } catch (Exception ignored) {
            }
        }
        // Returned even after an exception, holding every entry added before it.
        return result;
    }

    // ------- 編碼 -------

    public static byte[] encodeSingle(FixedRecord record) {
        // Delegates so a single record gets the encodeAll layout: count 1, key bytes, a zero kind
        // byte and a zeroed 20-byte code.
        return encodeAll(new FixedRecord[] {record});
    }

    public static byte[] encodeWithJob(FixedRecord record, Symbol symbol) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The count is always 1, because exactly one record follows.
            bos.write(BitUtil.intToBytes(1));
            bos.write(record.toBytes());
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, giving the single kind
            // byte.
            bos.write(symbol.type);
            byte[] textBytes = new byte[20];
            // getBytes uses the platform default charset. The text is cut at 20 bytes or
            // zero-padded, so the field is always 20 bytes; for example, a 6-byte text is followed
            // by 14 zeros.
            byte[] txt = symbol.text.getBytes();
            System.arraycopy(txt, 0, textBytes, 0, Math.min(txt.length, 20));
            bos.write(textBytes);
        } catch (Exception e) {
        } finally {
            try {
                bos.close();
            } catch (Exception ignored) {
            }
        }
        // ByteArrayOutputStream.toByteArray still returns the written bytes after close.
        return bos.toByteArray();
    }

    public static byte[] encodeAll(FixedRecord[] records) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The count equals records.length, so an empty array produces only the 4-byte count.
            bos.write(BitUtil.intToBytes(records.length));
            for (int i = 0; i < records.length; i++) {
                bos.write(records[i].toBytes());
                // The zero kind byte and blank 20-byte code give each record the same length as
                // one from encodeWithJob.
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
