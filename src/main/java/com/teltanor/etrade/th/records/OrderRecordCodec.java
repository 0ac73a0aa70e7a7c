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
        public List<Tick> ticks = new ArrayList();
    }

    @Override
    public final int getFunctionCode() {
        return 540016648;
    }

    public OrderRecordCodec(Activity activity, int i) {
        super(activity, i);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    public static byte[] encodeOrder(Symbol symbol) {
        return encodeOrders(new Symbol[]{symbol});
    }

    private static byte[] encodeOrders(Symbol[] symbolArr) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            try {
                byteArrayOutputStream.write(BitUtil.intToBytes(1));
                for (int i = 0; i <= 0; i++) {
                    byteArrayOutputStream.write(symbolArr[0].type);
                    // text is zero-padded or truncated to 20 bytes
                    byte[] textBytes = new byte[20];
                    byte[] bytes = symbolArr[0].text.getBytes();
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
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            try {
                byteArrayOutputStream.close();
            } catch (Exception e4) {
            }
            throw th;
        }
    }

    public static OrderList parseOrders(byte[] bArr) {
        OrderList orderList = new OrderList();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
        try {
            try {
                byte[] bArr2 = new byte[4];
                byteArrayInputStream.read(bArr2);
                int readInt = ByteDecoder.readInt(bArr2);
                for (int i = 0; i < readInt; i++) {
                    OrderEntry orderEntry = new OrderEntry();
                    orderEntry.type = (byte) byteArrayInputStream.read();
                    byte[] bArr3 = new byte[20];
                    byteArrayInputStream.read(bArr3);
                    orderEntry.symbol = ByteDecoder.readString(bArr3, 20);
                    byte[] bArr4 = new byte[4];
                    byteArrayInputStream.read(bArr4);
                    orderEntry.prevClose = ByteDecoder.readInt(bArr4);
                    byte[] bArr5 = new byte[4];
                    byteArrayInputStream.read(bArr5);
                    orderEntry.ceilingPrice = ByteDecoder.readInt(bArr5);
                    byte[] bArr6 = new byte[4];
                    byteArrayInputStream.read(bArr6);
                    orderEntry.floorPrice = ByteDecoder.readInt(bArr6);
                    byte[] bArr7 = new byte[2];
                    byteArrayInputStream.read(bArr7);
                    orderEntry.decimals = ByteDecoder.readShort(bArr7);
                    byte[] bArr8 = new byte[4];
                    byteArrayInputStream.read(bArr8);
                    orderEntry.seq = ByteDecoder.readInt(bArr8);
                    byte[] bArr9 = new byte[2];
                    byteArrayInputStream.read(bArr9);
                    orderEntry.lotSize = ByteDecoder.readShort(bArr9);
                    orderEntry.flag = (byte) byteArrayInputStream.read();
                    byte[] bArr10 = new byte[20];
                    byteArrayInputStream.read(bArr10);
                    orderEntry.name = ByteDecoder.readString(bArr10, 20);
                    byte[] bArr11 = new byte[4];
                    byteArrayInputStream.read(bArr11);
                    orderEntry.lastPrice = ByteDecoder.readInt(bArr11);
                    byte[] bArr12 = new byte[4];
                    byteArrayInputStream.read(bArr12);
                    orderEntry.close = ByteDecoder.readInt(bArr12);
                    byte[] bArr13 = new byte[8];
                    byteArrayInputStream.read(bArr13);
                    orderEntry.volume = ByteDecoder.readLong(bArr13);
                    byte[] bArr14 = new byte[2];
                    byteArrayInputStream.read(bArr14);
                    orderEntry.marketCode = ByteDecoder.readString(bArr14, 2);
                    byte[] bArr15 = new byte[4];
                    byteArrayInputStream.read(bArr15);
                    orderEntry.time = new CalendarDate(bArr15);
                    byte[] bArr16 = new byte[2];
                    byteArrayInputStream.read(bArr16);
                    orderEntry.status = ByteDecoder.readShort(bArr16);
                    byte[] bArr17 = new byte[4];
                    byteArrayInputStream.read(bArr17);
                    int readInt2 = ByteDecoder.readInt(bArr17);
                    for (int i2 = 0; i2 < readInt2; i2++) {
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
        public List<OrderEntry> orders = new ArrayList();
    }

    public static final class Tick {
        public byte offset;

        @Override
        public final String toString() {
            return this.offset < 0 ? "Last " + this.offset + " tick" : this.offset > 0 ? "Last +" + this.offset + " tick" : "Last";
        }
    }
}
