/*
 * Decodes an order list reply into records and builds the query request for one account. parse
 * stores a record count as it is, then reads a separate list length that alone drives the loop.
 * Each record mixes fixed fields with length-prefixed strings. encode lays out a 20-byte account
 * field followed by side, inquiry type, page offset and an operation id.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.PreciseDateTime;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class OrderQueryPacket extends KmmRequest {

    public static final class OrderRecord {
        /**
         * Built from the 7 bytes at the start of each record.
         */
        public PreciseDateTime account;
        public byte side;
        public String symbol;
        public String name;
        public String market;
    }

    public static final class OrderListResult {
        /**
         * Taken from the first header word and never checked against records.size().
         */
        public int recordCount;
        public List<OrderRecord> records = new ArrayList<>();
    }

    public OrderQueryPacket(Activity ctx, int funcCode) {
        super(ctx, funcCode);
    }

    @Override
    public int getMode() {
        return 1;
    }

    @Override
    public int getFunctionCode() {
        return 0x20300003;
    }

    public static OrderListResult parse(byte[] raw) {
        OrderListResult result = new OrderListResult();
        ByteArrayInputStream in = new ByteArrayInputStream(raw);

        try {
            byte[] lenBuf = new byte[4];
            in.read(lenBuf);
            result.recordCount = ByteDecoder.readInt(lenBuf);

            byte[] listLenBuf = new byte[4];
            in.read(listLenBuf);
            int listLen = ByteDecoder.readInt(listLenBuf);

            // listLen, not recordCount, bounds this loop, and parsing also stops once the stream
            // is empty.
            for (int i = 0; i < listLen && in.available() > 0; i++) {
                OrderRecord rec = new OrderRecord();

                byte[] timeBuf = new byte[7];
                in.read(timeBuf);
                rec.account = new PreciseDateTime(timeBuf);

                rec.side = (byte) in.read();

                // symbol (length-prefixed UTF-16LE), then name (length-prefixed), then market (fixed 20)
                byte[] sLenBuf = new byte[4];
                in.read(sLenBuf);
                int sLen = ByteDecoder.readInt(sLenBuf);
                // A length longer than what remains throws, and the catch turns that into an early
                // end: records already added stay and the current one is dropped. A negative
                // length fails the same way when the array is created.
                if (sLen > in.available()) {
                    throw new IOException("length exceeds remaining payload");
                }
                byte[] sBuf = new byte[sLen];
                in.read(sBuf);
                // For example, a symbol "AB" arrives as sLen 4 followed by the bytes 'A', 0, 'B',
                // 0.
                rec.symbol = ByteDecoder.readStringCharset(sBuf, sBuf.length, "UTF-16LE");

                byte[] nLenBuf = new byte[4];
                in.read(nLenBuf);
                int nLen = ByteDecoder.readInt(nLenBuf);
                if (nLen > in.available()) {
                    throw new IOException("length exceeds remaining payload");
                }
                byte[] nBuf = new byte[nLen];
                in.read(nBuf);
                // The name uses readString's plain decoding, unlike the UTF-16LE symbol.
                rec.name = ByteDecoder.readString(nBuf, nBuf.length);

                byte[] mktBuf = new byte[20];
                in.read(mktBuf);
                rec.market = ByteDecoder.readString(mktBuf, mktBuf.length);

                result.records.add(rec);
            }
        } catch (Exception e) {
            // silently ignore malformed payloads
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
        return result;
    }

    public static byte[] encode(String account, byte side, byte inquiryType, int pageOffset, int opId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] acctBuf = new byte[20];
            // getBytes uses the platform default charset, and the result is cut to 20 bytes or
            // zero-padded. For example, "12345" becomes 5 bytes followed by 15 zeros.
            byte[] acctRaw = account.getBytes();
            System.arraycopy(acctRaw, 0, acctBuf, 0, Math.min(acctRaw.length, 20));
            out.write(acctBuf);
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits of side and of
            // inquiryType.
            out.write(side);
            out.write(inquiryType);
            out.write(BitUtil.intToBytes(pageOffset));
            out.write(BitUtil.intToBytes(opId));
        } catch (Exception e) {
        } finally {
            try { out.close(); } catch (Exception ignored) {}
        }
        return out.toByteArray();
    }
}
