/*
 * Decodes a price-table reply made of fixed 163-byte items into PriceItem objects and builds the
 * matching request body from a symbol array. parse reads a 4-byte item count. For each item it
 * then reads a kind byte, a 20-byte symbol, a 2-byte flags field and a run of int and long fields,
 * in the exact order the fields are declared. serialize emits a count produced by
 * BitUtil.intToBytes, followed by one 21-byte symbol entry. getMode and getFunctionCode supply
 * fixed values to KmmRequest.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class PriceTableResponse extends KmmRequest {
    /**
     * Mode 1 is the same value that AccountSummaryResponse, OrderStatusResponse and
     * TradeDetailResponse return.
     */
    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 1345323022;
    }

    public PriceTableResponse(Activity owner, int callback) {
        super(owner, callback);
    }

    /**
     * Field order matches the read order in parse. Kind, symbol and flags take 23 bytes, then come
     * ten ints (40), five longs (40), five ints (20) and five longs (40), for 163 bytes per item.
     */
    public static final class PriceItem {
        public byte kind = 0;
        public String symbol = null;
        public short flags = 0;
        public int openPrice = 0;
        public int highPrice = 0;
        public int lowPrice = 0;
        public int closePrice = 0;
        public int prevClose = 0;
        public int volume = 0;
        public int amount = 0;
        public int bidPrice = 0;
        public int askPrice = 0;
        public int tickCount = 0;
        public long totalVolume = 0;
        public long totalAmount = 0;
        public long buyVolume = 0;
        public long sellVolume = 0;
        public long netFlow = 0;
        public int orderCount = 0;
        public int bidCount = 0;
        public int askCount = 0;
        public int lotCount = 0;
        public int marketCap = 0;
        public long recordTime = 0;
        public long recordDate = 0;
        public long settleTime = 0;
        public long extendedVolume = 0;
        public long extendedAmount = 0;
    }

    public static final class PriceTable {
        public List<PriceItem> items = new ArrayList();
    }

    /**
     * The loop ends after count items or when no bytes remain. Any exception is swallowed and the
     * table built so far is returned, so a truncated reply comes back the same way as a complete
     * one. For example, a count of 5 with 400 bytes after it gives two full items (326 bytes) and
     * a third built from the remaining 74, with zeros wherever a short read left the buffer
     * unfilled.
     */
    public static PriceTable parse(final byte[] bytes) {
        final PriceTable resp = new PriceTable();
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        try {
            byte[] intBuf = new byte[4];
            bais.read(intBuf); // count
            final int count = ByteDecoder.readInt(intBuf);

            for (int i = 0; i < count && bais.available() > 0; i += 1) {
                final PriceItem item = new PriceItem();

                item.kind = (byte) bais.read();
                // Each field gets a freshly allocated buffer, so a short read leaves zeros rather
                // than bytes from the previous field.
                byte[] symbolBuf = new byte[20];
                bais.read(symbolBuf); // symbol(A20)
                item.symbol = ByteDecoder.readString(symbolBuf, 20);
                final byte[] shortBuf = new byte[2];
                bais.read(shortBuf); // flags
                item.flags = ByteDecoder.readShort(shortBuf);

                bais.read(intBuf = new byte[4]);
                item.openPrice = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                item.highPrice = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                item.lowPrice = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                item.closePrice = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                item.prevClose = ByteDecoder.readInt(intBuf);

                bais.read(intBuf = new byte[4]);
                item.volume = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                item.amount = ByteDecoder.readInt(intBuf);

                bais.read(intBuf = new byte[4]);
                item.bidPrice = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                item.askPrice = ByteDecoder.readInt(intBuf);

                bais.read(intBuf = new byte[4]);
                item.tickCount = ByteDecoder.readInt(intBuf);

                // Five consecutive 8-byte fields follow: total volume, total amount, buy volume,
                // sell volume and net flow.
                byte[] longBuf = new byte[8];
                bais.read(longBuf);
                item.totalVolume = ByteDecoder.readLong(longBuf);
                bais.read(longBuf = new byte[8]);
                item.totalAmount = ByteDecoder.readLong(longBuf);

                bais.read(longBuf = new byte[8]);
                item.buyVolume = ByteDecoder.readLong(longBuf);
                bais.read(longBuf = new byte[8]);
                item.sellVolume = ByteDecoder.readLong(longBuf);
                bais.read(longBuf = new byte[8]);
                item.netFlow = ByteDecoder.readLong(longBuf);

                bais.read(intBuf = new byte[4]);
                item.orderCount = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                item.bidCount = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                item.askCount = ByteDecoder.readInt(intBuf);

                bais.read(intBuf = new byte[4]);
                item.lotCount = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                item.marketCap = ByteDecoder.readInt(intBuf);

                // The last five 8-byte fields end the record at offset 163, which is where the
                // next item's kind byte starts.
                bais.read(longBuf = new byte[8]);
                item.recordTime = ByteDecoder.readLong(longBuf);
                bais.read(longBuf = new byte[8]);
                item.recordDate = ByteDecoder.readLong(longBuf);

                bais.read(longBuf = new byte[8]);
                item.settleTime = ByteDecoder.readLong(longBuf);

                bais.read(longBuf = new byte[8]);
                item.extendedVolume = ByteDecoder.readLong(longBuf);
                bais.read(longBuf = new byte[8]);
                item.extendedAmount = ByteDecoder.readLong(longBuf);

                resp.items.add(item);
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
     * Only symbols[0] is read, yet the count is written first. An empty or null array therefore
     * throws at symbols[0] after the count is written, and the result holds only the count bytes.
     */
    public static byte[] serialize(final Symbol[] symbols) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // only the first symbol is sent
            baos.write(BitUtil.intToBytes(1)); // count
            // The single pass writes the low 8 bits of type and the symbol text's default-charset
            // bytes, cut or zero-padded to 20.
            for (int i = 0; i < 1; i += 1) {
                baos.write(symbols[0].type);
                byte[] temp;
                temp = new byte[20];
                final byte[] symb = symbols[0].text.getBytes();
                System.arraycopy(symb, 0, temp, 0, Math.min(symb.length, 20));
                baos.write(temp);
            }
        } catch (Exception ex) {

        } finally {
            try {
                baos.close();
            } catch (Exception ex) {
            }
        }

        return baos.toByteArray();
    }
}
