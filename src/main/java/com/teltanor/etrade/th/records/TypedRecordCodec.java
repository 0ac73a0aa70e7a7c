/*
 * Turns fixed records into a counted byte block and reads back a counted list of typed slots. Each
 * slot is a 22-byte key, one kind character and a payload whose layout the kind selects. encode
 * and encodeAll write a 4-byte count followed by each record's own bytes. parseSlots reads the
 * same kind of leading count, then walks the slots strictly in stream order, so every field must
 * be read in exactly the sequence and width shown or all later slots shift. Neither static path
 * keeps state between calls.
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

/**
 * The codec methods are static and need no instance or Activity; the constructor only forwards its
 * arguments to the base class.
 */
public final class TypedRecordCodec extends KmmRequest {

    /**
     * One parsed entry. parseSlots always sets key and kind, and sets payload to a DetailRecord,
     * SummaryRecord or TotalRecord chosen from kind.
     */
    public static final class Slot {
        public FixedRecord key;
        /**
         * Holds the single byte read after the key, widened to char; '1' and '5' are the only
         * values with their own layouts.
         */
        public char kind;
        public Object payload;
    }

    /**
     * Returns the same constant for every instance and screen.
     */
    @Override
    public final int getFunctionCode() {
        return 607125505;
    }

    public TypedRecordCodec(Activity activity, int screen) {
        super(activity, screen);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * Wraps the record in a one-element array, so the result still begins with a count, here 1, in
     * the same layout encodeAll produces.
     */
    public static byte[] encode(FixedRecord fixedRecord) {
        return encodeAll(new FixedRecord[]{fixedRecord});
    }

    /**
     * Writes the 4-byte count from BitUtil.intToBytes, then the records' bytes back to back with
     * no separators, so a reader must know each record's length. An empty array yields just the
     * count of 0. A null array fails at records.length inside the inner try, which swallows the
     * exception and returns an empty byte array.
     */
    public static byte[] encodeAll(FixedRecord[] records) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            try {
                byteArrayOutputStream.write(BitUtil.intToBytes(records.length));
                for (FixedRecord fixedRecord : records) {
                    // If a record's toBytes throws, the inner catch ends the loop, and the bytes
                    // already written, count included, are returned as they are.
                    byteArrayOutputStream.write(fixedRecord.toBytes());
                }
                try {
                    // Closing a ByteArrayOutputStream does not clear its buffer, so toByteArray
                    // below still returns everything written.
                    byteArrayOutputStream.close();
                } catch (Exception e) {
                }
            } catch (Exception e2) {
                try {
                    byteArrayOutputStream.close();
                } catch (Exception e3) {
                }
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            try {
                byteArrayOutputStream.close();
            } catch (Exception e4) {
            }
            throw th;
        }
    }

    /**
     * The caller must supply enough bytes for count slots. At end of data, read(byte[]) leaves the
     * remaining buffers as zeros rather than throwing. A count of 0 or below gives an empty list.
     * Any Exception thrown while parsing is swallowed, and the slots finished so far are returned.
     */
    public static SlotList parseSlots(byte[] data) {
        SlotList slotList = new SlotList();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        try {
            try {
                byte[] countBytes = new byte[4];
                byteArrayInputStream.read(countBytes);
                // Input length is 4 plus the sum of the slot sizes. For example, count 2 with one
                // '1' slot and one '5' slot needs 4 + 183 + 88 = 275 bytes.
                int count = ByteDecoder.readInt(countBytes);
                for (int i = 0; i < count; i++) {
                    Slot slot = new Slot();
                    byte[] keyBytes = new byte[22];
                    byteArrayInputStream.read(keyBytes);
                    slot.key = new FixedRecord(keyBytes);
                    slot.kind = (char) byteArrayInputStream.read();
                    // the kind byte selects the payload layout that follows
                    Object payload = slot.kind == '1' ? new DetailRecord() : slot.kind == '5' ? new SummaryRecord() : new TotalRecord();
                    // Any kind other than '1' or '5', including end of data, becomes a
                    // TotalRecord, so an unknown kind is consumed as 24 bytes instead of being
                    // rejected.
                    slot.payload = payload;
                    // Reads three 8-byte longs in bid, ask, net order, so a total slot occupies 22
                    // + 1 + 24 = 47 bytes.
                    if (payload instanceof TotalRecord) {
                        TotalRecord total = (TotalRecord) payload;
                        byte[] bidTotalBytes = new byte[8];
                        byteArrayInputStream.read(bidTotalBytes);
                        total.bidTotal = ByteDecoder.readLong(bidTotalBytes);
                        byte[] askTotalBytes = new byte[8];
                        byteArrayInputStream.read(askTotalBytes);
                        total.askTotal = ByteDecoder.readLong(askTotalBytes);
                        byte[] netTotalBytes = new byte[8];
                        byteArrayInputStream.read(netTotalBytes);
                        total.netTotal = ByteDecoder.readLong(netTotalBytes);
                    } else {
                        if (payload instanceof DetailRecord) {
                            // Reads twenty 8-byte longs into value1 through value20 in order, 160
                            // bytes, making a detail slot 183 bytes in all.
                            DetailRecord detailRecord = (DetailRecord) payload;
                            byte[] value1Bytes = new byte[8];
                            byteArrayInputStream.read(value1Bytes);
                            detailRecord.value1 = ByteDecoder.readLong(value1Bytes);
                            byte[] value2Bytes = new byte[8];
                            byteArrayInputStream.read(value2Bytes);
                            detailRecord.value2 = ByteDecoder.readLong(value2Bytes);
                            byte[] value3Bytes = new byte[8];
                            byteArrayInputStream.read(value3Bytes);
                            detailRecord.value3 = ByteDecoder.readLong(value3Bytes);
                            byte[] value4Bytes = new byte[8];
                            byteArrayInputStream.read(value4Bytes);
                            detailRecord.value4 = ByteDecoder.readLong(value4Bytes);
                            byte[] value5Bytes = new byte[8];
                            byteArrayInputStream.read(value5Bytes);
                            detailRecord.value5 = ByteDecoder.readLong(value5Bytes);
                            byte[] value6Bytes = new byte[8];
                            byteArrayInputStream.read(value6Bytes);
                            detailRecord.value6 = ByteDecoder.readLong(value6Bytes);
                            byte[] value7Bytes = new byte[8];
                            byteArrayInputStream.read(value7Bytes);
                            detailRecord.value7 = ByteDecoder.readLong(value7Bytes);
                            byte[] value8Bytes = new byte[8];
                            byteArrayInputStream.read(value8Bytes);
                            detailRecord.value8 = ByteDecoder.readLong(value8Bytes);
                            byte[] value9Bytes = new byte[8];
                            byteArrayInputStream.read(value9Bytes);
                            detailRecord.value9 = ByteDecoder.readLong(value9Bytes);
                            byte[] value10Bytes = new byte[8];
                            byteArrayInputStream.read(value10Bytes);
                            detailRecord.value10 = ByteDecoder.readLong(value10Bytes);
                            byte[] value11Bytes = new byte[8];
                            byteArrayInputStream.read(value11Bytes);
                            detailRecord.value11 = ByteDecoder.readLong(value11Bytes);
                            byte[] value12Bytes = new byte[8];
                            byteArrayInputStream.read(value12Bytes);
                            detailRecord.value12 = ByteDecoder.readLong(value12Bytes);
                            byte[] value13Bytes = new byte[8];
                            byteArrayInputStream.read(value13Bytes);
                            detailRecord.value13 = ByteDecoder.readLong(value13Bytes);
                            byte[] value14Bytes = new byte[8];
                            byteArrayInputStream.read(value14Bytes);
                            detailRecord.value14 = ByteDecoder.readLong(value14Bytes);
                            byte[] value15Bytes = new byte[8];
                            byteArrayInputStream.read(value15Bytes);
                            detailRecord.value15 = ByteDecoder.readLong(value15Bytes);
                            byte[] value16Bytes = new byte[8];
                            byteArrayInputStream.read(value16Bytes);
                            detailRecord.value16 = ByteDecoder.readLong(value16Bytes);
                            byte[] value17Bytes = new byte[8];
                            byteArrayInputStream.read(value17Bytes);
                            detailRecord.value17 = ByteDecoder.readLong(value17Bytes);
                            byte[] value18Bytes = new byte[8];
                            byteArrayInputStream.read(value18Bytes);
                            detailRecord.value18 = ByteDecoder.readLong(value18Bytes);
                            byte[] value19Bytes = new byte[8];
                            byteArrayInputStream.read(value19Bytes);
                            detailRecord.value19 = ByteDecoder.readLong(value19Bytes);
                            byte[] value20Bytes = new byte[8];
                            byteArrayInputStream.read(value20Bytes);
                            detailRecord.value20 = ByteDecoder.readLong(value20Bytes);
                        } else if (payload instanceof SummaryRecord) {
                            // Reads eight 8-byte longs and then one status byte, 65 bytes, giving
                            // 88 bytes per summary slot. The status byte comes from read(), so end
                            // of data stores it as (byte) -1.
                            SummaryRecord summaryRecord = (SummaryRecord) payload;
                            byte[] creditLineBytes = new byte[8];
                            byteArrayInputStream.read(creditLineBytes);
                            summaryRecord.creditLine = ByteDecoder.readLong(creditLineBytes);
                            byte[] lineAvailableBytes = new byte[8];
                            byteArrayInputStream.read(lineAvailableBytes);
                            summaryRecord.lineAvailable = ByteDecoder.readLong(lineAvailableBytes);
                            byte[] equityBytes = new byte[8];
                            byteArrayInputStream.read(equityBytes);
                            summaryRecord.equity = ByteDecoder.readLong(equityBytes);
                            byte[] excessEquityBytes = new byte[8];
                            byteArrayInputStream.read(excessEquityBytes);
                            summaryRecord.excessEquity = ByteDecoder.readLong(excessEquityBytes);
                            byte[] commVatBytes = new byte[8];
                            byteArrayInputStream.read(commVatBytes);
                            summaryRecord.commVat = ByteDecoder.readLong(commVatBytes);
                            byte[] initialMarginBytes = new byte[8];
                            byteArrayInputStream.read(initialMarginBytes);
                            summaryRecord.initialMargin = ByteDecoder.readLong(initialMarginBytes);
                            byte[] maintenanceMarginBytes = new byte[8];
                            byteArrayInputStream.read(maintenanceMarginBytes);
                            summaryRecord.maintenanceMargin = ByteDecoder.readLong(maintenanceMarginBytes);
                            byte[] forceMarginBytes = new byte[8];
                            byteArrayInputStream.read(forceMarginBytes);
                            summaryRecord.forceMargin = ByteDecoder.readLong(forceMarginBytes);
                            summaryRecord.callForceStatus = (byte) byteArrayInputStream.read();
                        }
                    }
                    // A slot is added only after its payload has been read, so a slot whose
                    // reading throws never appears in the list.
                    slotList.slots.add(slot);
                }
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
            // Reached after normal completion or after a swallowed Exception; either way the
            // returned list is non-null.
            return slotList;
        } catch (Throwable th) {
            try {
                byteArrayInputStream.close();
            } catch (Exception e4) {
            }
            throw th;
        }
    }

    /**
     * parseSlots fills these fields in declaration order, which is also their order in the byte
     * stream.
     */
    public static final class SummaryRecord {
        public long creditLine;
        public long lineAvailable;
        public long equity;
        public long excessEquity;
        public long commVat;
        public long initialMargin;
        public long maintenanceMargin;
        public long forceMargin;
        public byte callForceStatus;
    }

    public static final class DetailRecord {
        public long value1;
        public long value2;
        public long value3;
        public long value4;
        public long value5;
        public long value6;
        public long value7;
        public long value8;
        public long value9;
        public long value10;
        public long value11;
        public long value12;
        public long value13;
        public long value14;
        public long value15;
        public long value16;
        public long value17;
        public long value18;
        public long value19;
        public long value20;
    }

    /**
     * parseSlots builds one of these for every kind that is neither '1' nor '5'.
     */
    public static final class TotalRecord {
        public long bidTotal;
        public long askTotal;
        public long netTotal;
    }

    /**
     * Holds the slots in input order; the list starts empty, so a parse that fails at once still
     * returns an empty list, not null.
     */
    public static final class SlotList {
        public List<Slot> slots = new ArrayList();
    }
}
