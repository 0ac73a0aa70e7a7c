package com.teltanor.etrade.th.records;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class TypedRecordCodec extends KmmRequest {

    public static final class Slot {
        public com.teltanor.etrade.th.data.FixedRecord key;
        public char kind;
        public Object payload;
    }

    @Override // com.teltanor.etrade.th.records.KmmRequest
    public final int getFunctionCode() {
        return 607125505;
    }

    public TypedRecordCodec(Activity activity, int i) {
        super(activity, i);
    }

    @Override // com.teltanor.etrade.th.records.KmmRequest
    public final int getMode() {
        return 1;
    }

    public static byte[] encode(com.teltanor.etrade.th.data.FixedRecord fixedRecord) {
        return encodeAll(new com.teltanor.etrade.th.data.FixedRecord[]{fixedRecord});
    }

    public static byte[] encodeAll(com.teltanor.etrade.th.data.FixedRecord[] fixedRecordArr) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            try {
                byteArrayOutputStream.write(com.teltanor.core.task.BitUtil.intToBytes(fixedRecordArr.length));
                for (com.teltanor.etrade.th.data.FixedRecord fixedRecord : fixedRecordArr) {
                    byteArrayOutputStream.write(fixedRecord.toBytes());
                }
                try {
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

    public static SlotList parseSlots(byte[] bArr) {
        SlotList slotList = new SlotList();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
        try {
            try {
                byte[] bArr2 = new byte[4];
                byteArrayInputStream.read(bArr2);
                int readInt = com.teltanor.core.task.ByteDecoder.readInt(bArr2);
                for (int i = 0; i < readInt; i++) {
                    Slot slot = new Slot();
                    byte[] bArr3 = new byte[22];
                    byteArrayInputStream.read(bArr3);
                    slot.key = new com.teltanor.etrade.th.data.FixedRecord(bArr3);
                    slot.kind = (char) byteArrayInputStream.read();
                    // the kind byte selects the payload layout that follows
                    Object totalRecord = slot.kind == '1' ? new DetailRecord() : slot.kind == '5' ? new SummaryRecord() : new TotalRecord();
                    slot.payload = totalRecord;
                    if (totalRecord instanceof TotalRecord) {
                        TotalRecord totalRecord2 = (TotalRecord) totalRecord;
                        byte[] bArr4 = new byte[8];
                        byteArrayInputStream.read(bArr4);
                        totalRecord2.bidTotal = com.teltanor.core.task.ByteDecoder.readLong(bArr4);
                        byte[] bArr5 = new byte[8];
                        byteArrayInputStream.read(bArr5);
                        totalRecord2.askTotal = com.teltanor.core.task.ByteDecoder.readLong(bArr5);
                        byte[] bArr6 = new byte[8];
                        byteArrayInputStream.read(bArr6);
                        totalRecord2.netTotal = com.teltanor.core.task.ByteDecoder.readLong(bArr6);
                    } else {
                        if (totalRecord instanceof DetailRecord) {
                            DetailRecord detailRecord = (DetailRecord) totalRecord;
                            byte[] bArr7 = new byte[8];
                            byteArrayInputStream.read(bArr7);
                            detailRecord.value1 = com.teltanor.core.task.ByteDecoder.readLong(bArr7);
                            byte[] bArr8 = new byte[8];
                            byteArrayInputStream.read(bArr8);
                            detailRecord.value2 = com.teltanor.core.task.ByteDecoder.readLong(bArr8);
                            byte[] bArr9 = new byte[8];
                            byteArrayInputStream.read(bArr9);
                            detailRecord.value3 = com.teltanor.core.task.ByteDecoder.readLong(bArr9);
                            byte[] bArr10 = new byte[8];
                            byteArrayInputStream.read(bArr10);
                            detailRecord.value4 = com.teltanor.core.task.ByteDecoder.readLong(bArr10);
                            byte[] bArr11 = new byte[8];
                            byteArrayInputStream.read(bArr11);
                            detailRecord.value5 = com.teltanor.core.task.ByteDecoder.readLong(bArr11);
                            byte[] bArr12 = new byte[8];
                            byteArrayInputStream.read(bArr12);
                            detailRecord.value6 = com.teltanor.core.task.ByteDecoder.readLong(bArr12);
                            byte[] bArr13 = new byte[8];
                            byteArrayInputStream.read(bArr13);
                            detailRecord.value7 = com.teltanor.core.task.ByteDecoder.readLong(bArr13);
                            byte[] bArr14 = new byte[8];
                            byteArrayInputStream.read(bArr14);
                            detailRecord.value8 = com.teltanor.core.task.ByteDecoder.readLong(bArr14);
                            byte[] bArr15 = new byte[8];
                            byteArrayInputStream.read(bArr15);
                            detailRecord.value9 = com.teltanor.core.task.ByteDecoder.readLong(bArr15);
                            byte[] bArr16 = new byte[8];
                            byteArrayInputStream.read(bArr16);
                            detailRecord.value10 = com.teltanor.core.task.ByteDecoder.readLong(bArr16);
                            byte[] bArr17 = new byte[8];
                            byteArrayInputStream.read(bArr17);
                            detailRecord.value11 = com.teltanor.core.task.ByteDecoder.readLong(bArr17);
                            byte[] bArr18 = new byte[8];
                            byteArrayInputStream.read(bArr18);
                            detailRecord.value12 = com.teltanor.core.task.ByteDecoder.readLong(bArr18);
                            byte[] bArr19 = new byte[8];
                            byteArrayInputStream.read(bArr19);
                            detailRecord.value13 = com.teltanor.core.task.ByteDecoder.readLong(bArr19);
                            byte[] bArr20 = new byte[8];
                            byteArrayInputStream.read(bArr20);
                            detailRecord.value14 = com.teltanor.core.task.ByteDecoder.readLong(bArr20);
                            byte[] bArr21 = new byte[8];
                            byteArrayInputStream.read(bArr21);
                            detailRecord.value15 = com.teltanor.core.task.ByteDecoder.readLong(bArr21);
                            byte[] bArr22 = new byte[8];
                            byteArrayInputStream.read(bArr22);
                            detailRecord.value16 = com.teltanor.core.task.ByteDecoder.readLong(bArr22);
                            byte[] bArr23 = new byte[8];
                            byteArrayInputStream.read(bArr23);
                            detailRecord.value17 = com.teltanor.core.task.ByteDecoder.readLong(bArr23);
                            byte[] bArr24 = new byte[8];
                            byteArrayInputStream.read(bArr24);
                            detailRecord.value18 = com.teltanor.core.task.ByteDecoder.readLong(bArr24);
                            byte[] bArr25 = new byte[8];
                            byteArrayInputStream.read(bArr25);
                            detailRecord.value19 = com.teltanor.core.task.ByteDecoder.readLong(bArr25);
                            byte[] bArr26 = new byte[8];
                            byteArrayInputStream.read(bArr26);
                            detailRecord.value20 = com.teltanor.core.task.ByteDecoder.readLong(bArr26);
                        } else if (totalRecord instanceof SummaryRecord) {
                            SummaryRecord summaryRecord = (SummaryRecord) totalRecord;
                            byte[] bArr27 = new byte[8];
                            byteArrayInputStream.read(bArr27);
                            summaryRecord.creditLine = com.teltanor.core.task.ByteDecoder.readLong(bArr27);
                            byte[] bArr28 = new byte[8];
                            byteArrayInputStream.read(bArr28);
                            summaryRecord.lineAvailable = com.teltanor.core.task.ByteDecoder.readLong(bArr28);
                            byte[] bArr29 = new byte[8];
                            byteArrayInputStream.read(bArr29);
                            summaryRecord.equity = com.teltanor.core.task.ByteDecoder.readLong(bArr29);
                            byte[] bArr30 = new byte[8];
                            byteArrayInputStream.read(bArr30);
                            summaryRecord.close = com.teltanor.core.task.ByteDecoder.readLong(bArr30);
                            byte[] bArr31 = new byte[8];
                            byteArrayInputStream.read(bArr31);
                            summaryRecord.commVat = com.teltanor.core.task.ByteDecoder.readLong(bArr31);
                            byte[] bArr32 = new byte[8];
                            byteArrayInputStream.read(bArr32);
                            summaryRecord.initialMargin = com.teltanor.core.task.ByteDecoder.readLong(bArr32);
                            byte[] bArr33 = new byte[8];
                            byteArrayInputStream.read(bArr33);
                            summaryRecord.maintenanceMargin = com.teltanor.core.task.ByteDecoder.readLong(bArr33);
                            byte[] bArr34 = new byte[8];
                            byteArrayInputStream.read(bArr34);
                            summaryRecord.forceMargin = com.teltanor.core.task.ByteDecoder.readLong(bArr34);
                            summaryRecord.callForceStatus = (byte) byteArrayInputStream.read();
                        }
                    }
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
            return slotList;
        } catch (Throwable th) {
            try {
                byteArrayInputStream.close();
            } catch (Exception e4) {
            }
            throw th;
        }
    }

    public static final class SummaryRecord {
        public long creditLine;
        public long lineAvailable;
        public long equity;
        public long close;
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

    public static final class TotalRecord {
        public long bidTotal;
        public long askTotal;
        public long netTotal;
    }

    public static final class SlotList {
        public List<Slot> slots = new ArrayList();
    }
}
