/*
 * Decodes a paged order-status reply into a header object that carries its order list, and encodes
 * a symbol into a request body. The KmmRequest hooks return mode 1 and a constant function code.
 * parse walks a fixed layout: a version byte, a 20-byte account field, seven ints, a short, two
 * more ints, then a 4-byte order count followed by 40-byte order records. serialize uses the same
 * 21-byte symbol layout as AccountSummaryResponse.serialize.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class OrderStatusResponse extends KmmRequest {
    public static final class OrderEntry {
        public int code = 0;
        public long quantity = 0;
        public int orderType = 0;
        public long orderPrice = 0;
        public int orderSide = 0;
        public long orderAmount = 0;
        public int orderState = 0;
    }

    public static final class OrderStatusHeader {
        public byte version = 0;
        public String account = null;
        public int date = 0;
        public int time = 0;
        public int sequence = 0;
        /**
         * This value is only read from the header; the loop that fills orders uses the separate
         * count read after extra.
         */
        public int count = 0;
        public int pageNo = 0;
        public int pageSize = 0;
        public int total = 0;
        public short flags = 0;
        public int status = 0;
        public int extra = 0;
        public List<OrderEntry> orders = new ArrayList();
    }

    /**
     * Every field is read in the exact order below, so inserting or resizing one shifts all later
     * offsets. The header takes 63 bytes including the order count. A short read leaves the
     * remaining fields decoded from zero-filled buffers. Any exception is swallowed, so a header
     * is always returned.
     */
    public static OrderStatusHeader parse(final byte[] bytes) {
        final OrderStatusHeader resp = new OrderStatusHeader();
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        try {
            resp.version = (byte) bais.read();
            byte[] temp;
            temp = new byte[20];
            bais.read(temp); // account
            resp.account = ByteDecoder.readString(temp, 20);

            byte[] intBuf = new byte[4];
            bais.read(intBuf);
            resp.date = ByteDecoder.readInt(intBuf);
            bais.read(intBuf = new byte[4]);
            resp.time = ByteDecoder.readInt(intBuf);
            bais.read(intBuf = new byte[4]);
            resp.sequence = ByteDecoder.readInt(intBuf);
            bais.read(intBuf = new byte[4]);
            resp.count = ByteDecoder.readInt(intBuf);
            bais.read(intBuf = new byte[4]);
            resp.pageNo = ByteDecoder.readInt(intBuf);
            bais.read(intBuf = new byte[4]);
            resp.pageSize = ByteDecoder.readInt(intBuf);
            bais.read(intBuf = new byte[4]);
            resp.total = ByteDecoder.readInt(intBuf);

            byte[] shortBuf = new byte[2];
            bais.read(shortBuf);
            resp.flags = ByteDecoder.readShort(shortBuf);
            bais.read(intBuf = new byte[4]);
            resp.status = ByteDecoder.readInt(intBuf);
            bais.read(intBuf = new byte[4]);
            resp.extra = ByteDecoder.readInt(intBuf);

            bais.read(intBuf = new byte[4]);
            final int limit = ByteDecoder.readInt(intBuf);
            // Each order is 40 bytes (4+8+4+8+4+8+4). The available() check ends the loop at the
            // end of data even when the count is larger, but a final record cut partway is still
            // added with zeros in its unread bytes.
            for (int i = 0; i < limit && bais.available() > 0; i += 1) {
                final OrderEntry order = new OrderEntry();
                bais.read(intBuf = new byte[4]);
                order.code = ByteDecoder.readInt(intBuf);
                byte[] longBuf = new byte[8];
                bais.read(longBuf);
                order.quantity = ByteDecoder.readLong(longBuf);
                bais.read(intBuf = new byte[4]);
                order.orderType = ByteDecoder.readInt(intBuf);
                bais.read(longBuf = new byte[8]);
                order.orderPrice = ByteDecoder.readLong(longBuf);
                bais.read(intBuf = new byte[4]);
                order.orderSide = ByteDecoder.readInt(intBuf);
                bais.read(longBuf = new byte[8]);
                order.orderAmount = ByteDecoder.readLong(longBuf);
                bais.read(intBuf = new byte[4]);
                order.orderState = ByteDecoder.readInt(intBuf);

                resp.orders.add(order);
            }
        } catch (Exception ex) {

        } finally {
            try {
                bais.close();
            } catch (Exception ex) {
            }
        }

        return resp;
    }

    /**
     * Writes one type byte (its low 8 bits) and the symbol's default-charset bytes, truncated or
     * zero-padded to 20, for 21 bytes in all. A null symbol throws before anything is written and
     * yields an empty array.
     */
    public static byte[] serialize(final Symbol symb) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            baos.write(symb.type);
            byte[] temp;
            temp = new byte[20];
            final byte[] symbol = symb.text.getBytes();
            System.arraycopy(symbol, 0, temp, 0, Math.min(symbol.length, 20));
            baos.write(temp);
        } catch (Exception ex) {

        } finally {
            try {
                baos.close();
            } catch (Exception ex) {
            }
        }

        return baos.toByteArray();
    }

    public OrderStatusResponse(Activity owner, int callback) {
        super(owner, callback);
    }

    /**
     * Fixed values returned to the KmmRequest base. The function code is an opaque constant,
     * different from those of the other response classes in this package.
     */
    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 1345323021;
    }
}
