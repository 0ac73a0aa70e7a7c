/*
 * Serializes one Block with its nested Legs into a request buffer, and decodes a reply of
 * fixed-width Entry records into an EntryList. encodeBlocks writes a count of 1 and then the
 * fields of blocks[0] in a fixed order. It pads or cuts text fields to fixed widths and replaces
 * an absent trailer with zeros. parseEntries reads a 4-byte count and then 69-byte entries. Both
 * methods swallow Exceptions after closing their stream and return what they built so far.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.task.LongBytes;
import com.teltanor.core.task.ShortBytes;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.etrade.th.data.FixedRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListRecordCodec extends KmmRequest {

    /**
     * The wire layout comes from the order of writes in encodeBlocks, not from the order of these
     * declarations, so reordering those writes changes the format.
     */
    public static final class Block {
        public int count;
        public FixedRecord header;
        public CalendarDate time;
        public byte kind;
        public String symbol;
        public short decimals;
        public String channel;
        public int size;
        public byte flag;
        public int offset;
        public byte mode;
        public short level;
        public byte mark;
        public FixedRecord trailer;
        public char type;
        public char side;
        /**
         * Sent as a count from intToBytes, followed by each leg in list order.
         */
        public List<Leg> legs = new ArrayList();
    }

    @Override
    public final int getFunctionCode() {
        // Each codec in this package returns its own distinct constant.
        return -1842348028;
    }

    public ListRecordCodec(Activity activity, int screen) {
        super(activity, screen);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * Only blocks[0] is serialized, and the leading count is always 1 whatever the array length.
     * An empty array throws ArrayIndexOutOfBoundsException, which the handler below catches, so
     * the result holds only the count bytes.
     */
    public static byte[] encodeBlocks(Block[] blocks) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            try {
                byteArrayOutputStream.write(BitUtil.intToBytes(1));
                for (int i = 0; i <= 0; i++) {
                    Block block = blocks[i];
                    byteArrayOutputStream.write(BitUtil.intToBytes(block.count));
                    byteArrayOutputStream.write(block.header.toBytes());
                    byteArrayOutputStream.write(block.time.toBytes());
                    // write(int) keeps only the low 8 bits, so kind, flag, mode and mark each take
                    // exactly one byte.
                    byteArrayOutputStream.write(block.kind);
                    // text fields are zero-padded or truncated to their fixed width
                    byte[] symbolBytes = new byte[20];
                    // getBytes() uses the platform default charset, so the byte count, not the
                    // char count, decides truncation. A 25-byte symbol keeps its first 20 bytes,
                    // and a 3-byte symbol is followed by 17 zeros.
                    byte[] rawSymbol = block.symbol.getBytes();
                    System.arraycopy(rawSymbol, 0, symbolBytes, 0, Math.min(rawSymbol.length, 20));
                    byteArrayOutputStream.write(symbolBytes);
                    byteArrayOutputStream.write(ShortBytes.shortToBytes(block.decimals));
                    byte[] channelBytes = new byte[2];
                    byte[] rawChannel = block.channel.getBytes();
                    // Example: channel "A" becomes 'A' followed by one zero byte, and longer
                    // values keep only their first two bytes.
                    System.arraycopy(rawChannel, 0, channelBytes, 0, Math.min(rawChannel.length, 2));
                    byteArrayOutputStream.write(channelBytes);
                    byteArrayOutputStream.write(BitUtil.intToBytes(block.size));
                    byteArrayOutputStream.write(block.flag);
                    byteArrayOutputStream.write(BitUtil.intToBytes(block.offset));
                    byteArrayOutputStream.write(block.mode);
                    byteArrayOutputStream.write(ShortBytes.shortToBytes(block.level));
                    byteArrayOutputStream.write(block.mark);
                    // an absent trailer is sent as 22 zero bytes
                    byte[] trailerBytes;
                    // The zero fill is as wide as the 22 bytes that TypedRecordCodec.parseSlots
                    // reads for a FixedRecord.
                    if (block.trailer != null) {
                        trailerBytes = block.trailer.toBytes();
                    } else {
                        trailerBytes = new byte[22];
                        Arrays.fill(trailerBytes, (byte) 0);
                    }
                    byteArrayOutputStream.write(trailerBytes);
                    // type and side are chars sent through write(int), so only their low byte is
                    // written.
                    byteArrayOutputStream.write(block.type);
                    byteArrayOutputStream.write(block.side);
                    byteArrayOutputStream.write(BitUtil.intToBytes(block.legs.size()));
                    // Each leg is written as five groups, each holding a field byte, an operator
                    // byte, a floorCeil byte and a value from longToBytes, in that order.
                    for (Leg leg : block.legs) {
                        byteArrayOutputStream.write(leg.field1);
                        byteArrayOutputStream.write(leg.operator1);
                        byteArrayOutputStream.write(leg.floorCeil1);
                        byteArrayOutputStream.write(LongBytes.longToBytes(leg.value1));
                        byteArrayOutputStream.write(leg.field2);
                        byteArrayOutputStream.write(leg.operator2);
                        byteArrayOutputStream.write(leg.floorCeil2);
                        byteArrayOutputStream.write(LongBytes.longToBytes(leg.value2));
                        byteArrayOutputStream.write(leg.field3);
                        byteArrayOutputStream.write(leg.operator3);
                        byteArrayOutputStream.write(leg.floorCeil3);
                        byteArrayOutputStream.write(LongBytes.longToBytes(leg.value3));
                        byteArrayOutputStream.write(leg.field4);
                        byteArrayOutputStream.write(leg.operator4);
                        byteArrayOutputStream.write(leg.floorCeil4);
                        byteArrayOutputStream.write(LongBytes.longToBytes(leg.value4));
                        byteArrayOutputStream.write(leg.field5);
                        byteArrayOutputStream.write(leg.operator5);
                        byteArrayOutputStream.write(leg.floorCeil5);
                        byteArrayOutputStream.write(LongBytes.longToBytes(leg.value5));
                    }
                }
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns everything written.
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

    /**
     * Each entry takes 4 + 4 + 50 + 4 + 7 = 69 bytes after the 4-byte count, so a count of 3 reads
     * 4 + 207 = 211 bytes. Short data leaves the remaining arrays zero-filled rather than failing.
     */
    public static EntryList parseEntries(byte[] data) {
        EntryList entryList = new EntryList();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        try {
            try {
                byte[] countBytes = new byte[4];
                byteArrayInputStream.read(countBytes);
                int count = ByteDecoder.readInt(countBytes);
                for (int i = 0; i < count; i++) {
                    Entry entry = new Entry();
                    byte[] codeBytes = new byte[4];
                    byteArrayInputStream.read(codeBytes);
                    entry.code = ByteDecoder.readInt(codeBytes);
                    byte[] flagBytes = new byte[4];
                    byteArrayInputStream.read(flagBytes);
                    // The flag is read as a 4-byte string, not as a number.
                    entry.flag = ByteDecoder.readString(flagBytes, 4);
                    byte[] labelBytes = new byte[50];
                    byteArrayInputStream.read(labelBytes);
                    entry.label = ByteDecoder.readString(labelBytes, 50);
                    byte[] entryCountBytes = new byte[4];
                    byteArrayInputStream.read(entryCountBytes);
                    entry.count = ByteDecoder.readInt(entryCountBytes);
                    byte[] detailBytes = new byte[7];
                    byteArrayInputStream.read(detailBytes);
                    // The date and time are built from 7 raw bytes, and PreciseDateTime decides
                    // how they are read.
                    entry.detail = new PreciseDateTime(detailBytes);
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
        /**
         * Entries in reply order.
         */
        public List<Entry> entries = new ArrayList();
    }

    public static final class Entry {
        public int code;
        public String flag;
        public String label;
        public int count;
        public PreciseDateTime detail;
    }

    /**
     * Each floorCeil field starts at 78, so a Leg whose floorCeil is never set still encodes that
     * byte as 78.
     */
    public static final class Leg {
        public int index;
        public byte field1;
        public byte operator1;
        public char floorCeil1 = 78;
        public long value1;
        public long price;
        public byte field2;
        public byte operator2;
        public char floorCeil2 = 78;
        public long value2;
        public long cost;
        public byte field3;
        public byte operator3;
        public char floorCeil3 = 78;
        public long value3;
        public long tax;
        public byte field4;
        public byte operator4;
        public char floorCeil4 = 78;
        public long value4;
        public long total;
        public byte field5;
        public byte operator5;
        public char floorCeil5 = 78;
        public long value5;
        public long reserve;
    }
}
