package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class TypedRecordCodec extends KmmRequest {

    public static final class Slot {
        public FixedRecord key;
        public char kind;
        public Object payload;
    }

    @Override
    public final int getFunctionCode() {
        return 607125505;
    }

    public TypedRecordCodec(Activity activity, int i) {
        super(activity, i);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    public static byte[] encode(FixedRecord fixedRecord) {
        return encodeAll(new FixedRecord[]{fixedRecord});
    }

    public static byte[] encodeAll(FixedRecord[] fixedRecordArr) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            try {
                byteArrayOutputStream.write(BitUtil.intToBytes(fixedRecordArr.length));
                for (FixedRecord fixedRecord : fixedRecordArr) {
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
                int readInt = ByteDecoder.readInt(bArr2);
                for (int i = 0; i < readInt; i++) {
                    Slot slot = new Slot();
                    byte[] bArr3 = new byte[22];
                    byteArrayInputStream.read(bArr3);
                    slot.key = new FixedRecord(bArr3);
                    slot.kind = (char) byteArrayInputStream.read();
                    // the kind byte selects the payload layout that follows
                    Object totalRecord = slot.kind == '1' ? new DetailRecord() : slot.kind == '5' ? new SummaryRecord() : new TotalRecord();
                    slot.payload = totalRecord;
                    if (totalRecord instanceof TotalRecord) {
                        TotalRecord totalRecord2 = (TotalRecord) totalRecord;
                        byte[] bArr4 = new byte[8];
                        byteArrayInputStream.read(bArr4);
                        totalRecord2.bidTotal = ByteDecoder.readLong(bArr4);
                        byte[] bArr5 = new byte[8];
                        byteArrayInputStream.read(bArr5);
                        totalRecord2.askTotal = ByteDecoder.readLong(bArr5);
                        byte[] bArr6 = new byte[8];
                        byteArrayInputStream.read(bArr6);
                        totalRecord2.netTotal = ByteDecoder.readLong(bArr6);
                    } else {
                        if (totalRecord instanceof DetailRecord) {
                            DetailRecord detailRecord = (DetailRecord) totalRecord;
                            byte[] bArr7 = new byte[8];
                            byteArrayInputStream.read(bArr7);
                            detailRecord.value1 = ByteDecoder.readLong(bArr7);
                            byte[] bArr8 = new byte[8];
                            byteArrayInputStream.read(bArr8);
                            detailRecord.value2 = ByteDecoder.readLong(bArr8);
                            byte[] bArr9 = new byte[8];
                            byteArrayInputStream.read(bArr9);
                            detailRecord.value3 = ByteDecoder.readLong(bArr9);
                            byte[] bArr10 = new byte[8];
                            byteArrayInputStream.read(bArr10);
                            detailRecord.value4 = ByteDecoder.readLong(bArr10);
                            byte[] bArr11 = new byte[8];
                            byteArrayInputStream.read(bArr11);
                            detailRecord.value5 = ByteDecoder.readLong(bArr11);
                            byte[] bArr12 = new byte[8];
                            byteArrayInputStream.read(bArr12);
                            detailRecord.value6 = ByteDecoder.readLong(bArr12);
                            byte[] bArr13 = new byte[8];
                            byteArrayInputStream.read(bArr13);
                            detailRecord.value7 = ByteDecoder.readLong(bArr13);
                            byte[] bArr14 = new byte[8];
                            byteArrayInputStream.read(bArr14);
                            detailRecord.value8 = ByteDecoder.readLong(bArr14);
                            byte[] bArr15 = new byte[8];
                            byteArrayInputStream.read(bArr15);
                            detailRecord.value9 = ByteDecoder.readLong(bArr15);
                            byte[] bArr16 = new byte[8];
                            byteArrayInputStream.read(bArr16);
                            detailRecord.value10 = ByteDecoder.readLong(bArr16);
                            byte[] bArr17 = new byte[8];
                            byteArrayInputStream.read(bArr17);
                            detailRecord.value11 = ByteDecoder.readLong(bArr17);
                            byte[] bArr18 = new byte[8];
                            byteArrayInputStream.read(bArr18);
                            detailRecord.value12 = ByteDecoder.readLong(bArr18);
                            byte[] bArr19 = new byte[8];
                            byteArrayInputStream.read(bArr19);
                            detailRecord.value13 = ByteDecoder.readLong(bArr19);
                            byte[] bArr20 = new byte[8];
                            byteArrayInputStream.read(bArr20);
                            detailRecord.value14 = ByteDecoder.readLong(bArr20);
                            byte[] bArr21 = new byte[8];
                            byteArrayInputStream.read(bArr21);
                            detailRecord.value15 = ByteDecoder.readLong(bArr21);
                            byte[] bArr22 = new byte[8];
                            byteArrayInputStream.read(bArr22);
                            detailRecord.value16 = ByteDecoder.readLong(bArr22);
                            byte[] bArr23 = new byte[8];
                            byteArrayInputStream.read(bArr23);
                            detailRecord.value17 = ByteDecoder.readLong(bArr23);
                            byte[] bArr24 = new byte[8];
                            byteArrayInputStream.read(bArr24);
                            detailRecord.value18 = ByteDecoder.readLong(bArr24);
                            byte[] bArr25 = new byte[8];
                            byteArrayInputStream.read(bArr25);
                            detailRecord.value19 = ByteDecoder.readLong(bArr25);
                            byte[] bArr26 = new byte[8];
                            byteArrayInputStream.read(bArr26);
                            detailRecord.value20 = ByteDecoder.readLong(bArr26);
                        } else if (totalRecord instanceof SummaryRecord) {
                            SummaryRecord summaryRecord = (SummaryRecord) totalRecord;
                            byte[] bArr27 = new byte[8];
                            byteArrayInputStream.read(bArr27);
                            summaryRecord.creditLine = ByteDecoder.readLong(bArr27);
                            byte[] bArr28 = new byte[8];
                            byteArrayInputStream.read(bArr28);
                            summaryRecord.lineAvailable = ByteDecoder.readLong(bArr28);
                            byte[] bArr29 = new byte[8];
                            byteArrayInputStream.read(bArr29);
                            summaryRecord.equity = ByteDecoder.readLong(bArr29);
                            byte[] bArr30 = new byte[8];
                            byteArrayInputStream.read(bArr30);
                            summaryRecord.close = ByteDecoder.readLong(bArr30);
                            byte[] bArr31 = new byte[8];
                            byteArrayInputStream.read(bArr31);
                            summaryRecord.commVat = ByteDecoder.readLong(bArr31);
                            byte[] bArr32 = new byte[8];
                            byteArrayInputStream.read(bArr32);
                            summaryRecord.initialMargin = ByteDecoder.readLong(bArr32);
                            byte[] bArr33 = new byte[8];
                            byteArrayInputStream.read(bArr33);
                            summaryRecord.maintenanceMargin = ByteDecoder.readLong(bArr33);
                            byte[] bArr34 = new byte[8];
                            byteArrayInputStream.read(bArr34);
                            summaryRecord.forceMargin = ByteDecoder.readLong(bArr34);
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
