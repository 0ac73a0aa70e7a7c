package com.teltanor.etrade.th.records;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListRecordCodec extends KmmRequest {

    public static final class Block {
        public int count;
        public com.teltanor.etrade.th.data.FixedRecord header;
        public com.teltanor.core.time.CalendarDate time;
        public byte kind;
        public String symbol;
        public short code;
        public String name;
        public int size;
        public byte flag;
        public int offset;
        public byte mode;
        public short level;
        public byte mark;
        public com.teltanor.etrade.th.data.FixedRecord trailer;
        public char type;
        public char side;
        public List<Leg> legs = new ArrayList();
    }

    @Override // com.teltanor.etrade.th.records.KmmRequest
    public final int getFunctionCode() {
        return -1842348028;
    }

    public ListRecordCodec(Activity activity, int i) {
        super(activity, i);
    }

    @Override // com.teltanor.etrade.th.records.KmmRequest
    public final int getMode() {
        return 1;
    }

    public static byte[] encodeBlocks(Block[] blockArr) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            try {
                byteArrayOutputStream.write(com.teltanor.core.task.BitUtil.intToBytes(1));
                for (int i = 0; i <= 0; i++) {
                    Block block = blockArr[i];
                    byteArrayOutputStream.write(com.teltanor.core.task.BitUtil.intToBytes(block.count));
                    byteArrayOutputStream.write(block.header.toBytes());
                    byteArrayOutputStream.write(block.time.toBytes());
                    byteArrayOutputStream.write(block.kind);
                    // text fields are zero-padded or truncated to their fixed width
                    byte[] symbolBytes = new byte[20];
                    byte[] bytes = block.symbol.getBytes();
                    System.arraycopy(bytes, 0, symbolBytes, 0, Math.min(bytes.length, 20));
                    byteArrayOutputStream.write(symbolBytes);
                    byteArrayOutputStream.write(com.teltanor.core.task.ShortBytes.shortToBytes(block.code));
                    byte[] nameBytes = new byte[2];
                    byte[] bytes2 = block.name.getBytes();
                    System.arraycopy(bytes2, 0, nameBytes, 0, Math.min(bytes2.length, 2));
                    byteArrayOutputStream.write(nameBytes);
                    byteArrayOutputStream.write(com.teltanor.core.task.BitUtil.intToBytes(block.size));
                    byteArrayOutputStream.write(block.flag);
                    byteArrayOutputStream.write(com.teltanor.core.task.BitUtil.intToBytes(block.offset));
                    byteArrayOutputStream.write(block.mode);
                    byteArrayOutputStream.write(com.teltanor.core.task.ShortBytes.shortToBytes(block.level));
                    byteArrayOutputStream.write(block.mark);
                    // an absent trailer is sent as 22 zero bytes
                    byte[] trailerBytes;
                    if (block.trailer != null) {
                        trailerBytes = block.trailer.toBytes();
                    } else {
                        trailerBytes = new byte[22];
                        Arrays.fill(trailerBytes, (byte) 0);
                    }
                    byteArrayOutputStream.write(trailerBytes);
                    byteArrayOutputStream.write(block.type);
                    byteArrayOutputStream.write(block.side);
                    byteArrayOutputStream.write(com.teltanor.core.task.BitUtil.intToBytes(block.legs.size()));
                    for (Leg leg : block.legs) {
                        byteArrayOutputStream.write(leg.kind1);
                        byteArrayOutputStream.write(leg.mode1);
                        byteArrayOutputStream.write(leg.flag1);
                        byteArrayOutputStream.write(com.teltanor.core.task.LongBytes.longToBytes(leg.primary1));
                        byteArrayOutputStream.write(leg.kind2);
                        byteArrayOutputStream.write(leg.mode2);
                        byteArrayOutputStream.write(leg.flag2);
                        byteArrayOutputStream.write(com.teltanor.core.task.LongBytes.longToBytes(leg.primary2));
                        byteArrayOutputStream.write(leg.kind3);
                        byteArrayOutputStream.write(leg.mode3);
                        byteArrayOutputStream.write(leg.flag3);
                        byteArrayOutputStream.write(com.teltanor.core.task.LongBytes.longToBytes(leg.primary3));
                        byteArrayOutputStream.write(leg.kind4);
                        byteArrayOutputStream.write(leg.mode4);
                        byteArrayOutputStream.write(leg.flag4);
                        byteArrayOutputStream.write(com.teltanor.core.task.LongBytes.longToBytes(leg.primary4));
                        byteArrayOutputStream.write(leg.kind5);
                        byteArrayOutputStream.write(leg.mode5);
                        byteArrayOutputStream.write(leg.flag5);
                        byteArrayOutputStream.write(com.teltanor.core.task.LongBytes.longToBytes(leg.primary5));
                    }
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

    public static EntryList parseEntries(byte[] bArr) {
        EntryList entryList = new EntryList();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
        try {
            try {
                byte[] bArr2 = new byte[4];
                byteArrayInputStream.read(bArr2);
                int readInt = com.teltanor.core.task.ByteDecoder.readInt(bArr2);
                for (int i = 0; i < readInt; i++) {
                    Entry entry = new Entry();
                    byte[] bArr3 = new byte[4];
                    byteArrayInputStream.read(bArr3);
                    entry.code = com.teltanor.core.task.ByteDecoder.readInt(bArr3);
                    byte[] bArr4 = new byte[4];
                    byteArrayInputStream.read(bArr4);
                    entry.flag = com.teltanor.core.task.ByteDecoder.readString(bArr4, 4);
                    byte[] bArr5 = new byte[50];
                    byteArrayInputStream.read(bArr5);
                    entry.label = com.teltanor.core.task.ByteDecoder.readString(bArr5, 50);
                    byte[] bArr6 = new byte[4];
                    byteArrayInputStream.read(bArr6);
                    entry.count = com.teltanor.core.task.ByteDecoder.readInt(bArr6);
                    byte[] bArr7 = new byte[7];
                    byteArrayInputStream.read(bArr7);
                    entry.detail = new com.teltanor.core.time.PreciseDateTime(bArr7);
                    entryList.entries.add(entry);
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
            return entryList;
        } catch (Throwable th) {
            try {
                byteArrayInputStream.close();
            } catch (Exception e4) {
            }
            throw th;
        }
    }

    public static final class EntryList {
        public List<Entry> entries = new ArrayList();
    }

    public static final class Entry {
        public int code;
        public String flag;
        public String label;
        public int count;
        public com.teltanor.core.time.PreciseDateTime detail;
    }

    public static final class Leg {
        public int id;
        public byte kind1;
        public byte mode1;
        public char flag1 = 78;
        public long primary1;
        public long secondary1;
        public byte kind2;
        public byte mode2;
        public char flag2 = 78;
        public long primary2;
        public long secondary2;
        public byte kind3;
        public byte mode3;
        public char flag3 = 78;
        public long primary3;
        public long secondary3;
        public byte kind4;
        public byte mode4;
        public char flag4 = 78;
        public long primary4;
        public long secondary4;
        public byte kind5;
        public byte mode5;
        public char flag5 = 78;
        public long primary5;
        public long secondary5;
    }
}
