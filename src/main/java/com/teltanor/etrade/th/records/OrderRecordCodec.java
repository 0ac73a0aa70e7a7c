/*
 * Builds a request that carries one Symbol and decodes the reply into an OrderList of OrderEntry
 * records. encodeOrder wraps its symbol in an array for encodeOrders, which writes a count of 1,
 * the symbol's type and its text padded or cut to 20 bytes. parseOrders reads a 4-byte count and
 * then, for each entry, a 90-byte fixed part. That fixed part is followed by as many one-byte Tick
 * offsets as the entry's own tick count gives. Decoding errors are swallowed, and the entries
 * decoded so far are returned.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class OrderRecordCodec extends KmmRequest {

    public static final class OrderEntry {
        public byte type;
        public String symbol;
        public int prevClose;
        public int ceilingPrice;
        public int floorPrice;
        public short decimals;
        public int seq;
        public short lotSize;
        public byte flag;
        public String name;
        public int lastPrice;
        public int close;
        public long volume;
        public String marketCode;
        public CalendarDate time;
        public short status;
        /**
         * One Tick per byte that follows the tick count read last in each entry.
         */
        public List<Tick> ticks = new ArrayList();
    }

    @Override
    public final int getFunctionCode() {
        return 540016648;
    }

    public OrderRecordCodec(Activity activity, int screen) {
        super(activity, screen);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * A null symbol is not rejected. The write fails inside encodeOrders, the failure is caught
     * there, and only the count bytes come back.
     */
    public static byte[] encodeOrder(Symbol symbol) {
        return encodeOrders(new Symbol[]{symbol});
    }

    private static byte[] encodeOrders(Symbol[] symbols) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            try {
                byteArrayOutputStream.write(BitUtil.intToBytes(1));
                // The loop runs exactly once and always uses symbols[0], which matches the count
                // of 1 written above.
                for (int i = 0; i <= 0; i++) {
                    // write(int) sends only the low 8 bits of type.
                    byteArrayOutputStream.write(symbols[0].type);
                    // text is zero-padded or truncated to 20 bytes
                    byte[] textBytes = new byte[20];
                    // getBytes() uses the default charset, so truncation counts bytes. A
                    // multi-byte character at the 20-byte cut may be split.
                    byte[] bytes = symbols[0].text.getBytes();
                    System.arraycopy(bytes, 0, textBytes, 0, Math.min(bytes.length, 20));
                    byteArrayOutputStream.write(textBytes);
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
            // ByteArrayOutputStream ignores close, so toByteArray still returns the full buffer.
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
     * Entries vary in length: a fixed 90 bytes, including the 4-byte tick count, plus one byte per
     * tick. For example, an entry with 3 ticks uses 93 bytes, and every later entry depends on
     * that count being right.
     */
    public static OrderList parseOrders(byte[] data) {
        OrderList orderList = new OrderList();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        try {
            try {
                byte[] countBytes = new byte[4];
                byteArrayInputStream.read(countBytes);
                int count = ByteDecoder.readInt(countBytes);
                for (int i = 0; i < count; i++) {
                    OrderEntry orderEntry = new OrderEntry();
                    // read() returns -1 at the end of the data, so truncated input gives type -1.
                    orderEntry.type = (byte) byteArrayInputStream.read();
                    byte[] symbolBytes = new byte[20];
                    byteArrayInputStream.read(symbolBytes);
                    orderEntry.symbol = ByteDecoder.readString(symbolBytes, 20);
                    byte[] prevCloseBytes = new byte[4];
                    byteArrayInputStream.read(prevCloseBytes);
                    orderEntry.prevClose = ByteDecoder.readInt(prevCloseBytes);
                    byte[] ceilingPriceBytes = new byte[4];
                    byteArrayInputStream.read(ceilingPriceBytes);
                    orderEntry.ceilingPrice = ByteDecoder.readInt(ceilingPriceBytes);
                    byte[] floorPriceBytes = new byte[4];
                    byteArrayInputStream.read(floorPriceBytes);
                    orderEntry.floorPrice = ByteDecoder.readInt(floorPriceBytes);
                    byte[] decimalsBytes = new byte[2];
                    byteArrayInputStream.read(decimalsBytes);
                    orderEntry.decimals = ByteDecoder.readShort(decimalsBytes);
                    byte[] seqBytes = new byte[4];
                    byteArrayInputStream.read(seqBytes);
                    orderEntry.seq = ByteDecoder.readInt(seqBytes);
                    byte[] lotSizeBytes = new byte[2];
                    byteArrayInputStream.read(lotSizeBytes);
                    orderEntry.lotSize = ByteDecoder.readShort(lotSizeBytes);
                    orderEntry.flag = (byte) byteArrayInputStream.read();
                    byte[] nameBytes = new byte[20];
                    byteArrayInputStream.read(nameBytes);
                    orderEntry.name = ByteDecoder.readString(nameBytes, 20);
                    byte[] lastPriceBytes = new byte[4];
                    byteArrayInputStream.read(lastPriceBytes);
                    orderEntry.lastPrice = ByteDecoder.readInt(lastPriceBytes);
                    byte[] closeBytes = new byte[4];
                    byteArrayInputStream.read(closeBytes);
                    orderEntry.close = ByteDecoder.readInt(closeBytes);
                    byte[] volumeBytes = new byte[8];
                    byteArrayInputStream.read(volumeBytes);
                    // volume is the only 8-byte numeric field in an entry.
                    orderEntry.volume = ByteDecoder.readLong(volumeBytes);
                    byte[] marketCodeBytes = new byte[2];
                    byteArrayInputStream.read(marketCodeBytes);
                    orderEntry.marketCode = ByteDecoder.readString(marketCodeBytes, 2);
                    byte[] timeBytes = new byte[4];
                    byteArrayInputStream.read(timeBytes);
                    // CalendarDate decodes its own 4 raw bytes.
                    orderEntry.time = new CalendarDate(timeBytes);
                    byte[] statusBytes = new byte[2];
                    byteArrayInputStream.read(statusBytes);
                    orderEntry.status = ByteDecoder.readShort(statusBytes);
                    byte[] tickCountBytes = new byte[4];
                    byteArrayInputStream.read(tickCountBytes);
                    // A zero or negative tickCount skips the loop and leaves ticks empty. A count
                    // larger than the remaining data still runs in full, adding ticks whose offset
                    // is -1 once the data is exhausted.
                    int tickCount = ByteDecoder.readInt(tickCountBytes);
                    for (int j = 0; j < tickCount; j++) {
                        Tick tick = new Tick();
                        tick.offset = (byte) byteArrayInputStream.read();
                        orderEntry.ticks.add(tick);
                    }
                    orderList.orders.add(orderEntry);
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
            return orderList;
        } catch (Throwable th) {
            try {
                byteArrayInputStream.close();
            } catch (Exception e4) {
            }
            throw th;
        }
    }

    public static final class OrderList {
        /**
         * Orders in reply order.
         */
        public List<OrderEntry> orders = new ArrayList();
    }

    public static final class Tick {
        public byte offset;

        @Override
        public final String toString() {
            // Negative offsets already print their minus sign, so only positive ones get a '+'.
            // Offset -2 gives "Last -2 tick", 3 gives "Last +3 tick" and 0 gives "Last".
            return this.offset < 0 ? "Last " + this.offset + " tick" : this.offset > 0 ? "Last +" + this.offset + " tick" : "Last";
        }
    }
}
