/*
 * Decodes one product's detail reply and encodes the matching request. parse reads a fixed 94-byte
 * block of prices, dates, currency and volume. It then reads a list of time ranges counted by one
 * byte and a list of price snapshots counted by four bytes, stored as Range and Position records.
 * build serializes an Order, whose constructor supplies defaults for every field the caller does
 * not pass. Both methods use one stream in strict field order and swallow exceptions, returning
 * the partial result.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.task.ShortBytes;
import com.teltanor.core.time.PreciseDateTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 個股明細資料(報價資訊、委託書對)
 */
public final class StockDetailPacket extends KmmRequest {
    public StockDetailPacket(Activity activity, int timeout) {
        super(activity, timeout);
    }

    @Override
    public final int getFunctionCode() {
        return 0x50300012;
    }

    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * One 31-byte snapshot: a 7-byte time, four 4-byte prices and an 8-byte volume.
     */
    public static final class Position {
        public PreciseDateTime time;
        public int openPrice;
        public int highPrice;
        public int lowPrice;
        public int closePrice;
        public long volume;
    }

    /**
     * One 4-byte range: two 2-byte values, with start read first.
     */
    public static final class Range {
        public short start;
        public short end;
    }

    /**
     * The fixed part of the reply is 1+20+2+2+4+4+4+4+2+4+1+20+7+7+4+8 = 94 bytes, read before the
     * range count.
     */
    public static final class Detail {
        public byte   type; // 商品類別
        public String symbol; // 商品代碼
        public short  market; // 市場別
        public short  board; // 種類別
        public int    openPrice; // 開盤價
        public int    highPrice; // 最高價
        public int    lowPrice; // 最低價
        public int    closePrice; // 收盤價
        public short  lot; // 成交單位
        public int    prevClose; // 前日收盤
        public byte   marginFlag; // 融資融券註記
        public String currency; // 幣別
        public PreciseDateTime startDate; // 開始日期
        public PreciseDateTime endDate; // 到期日期
        public int    limit; // 漲停價
        public long   volume; // 累計成交量
        public List<Range> ranges = new ArrayList<>();
        public List<Position> positions = new ArrayList<>();
    }

    public static Detail parse(byte[] data) {
        Detail result = new Detail();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        byte[] buffer;
        try {
            result.type = (byte) bais.read();
            // 商品代號
            buffer = new byte[20];
            bais.read(buffer);
            result.symbol = ByteDecoder.readString(buffer, 20);
            // 市場別
            buffer = new byte[2];
            bais.read(buffer);
            result.market = ByteDecoder.readShort(buffer);
            // 種類別
            buffer = new byte[2];
            bais.read(buffer);
            result.board = ByteDecoder.readShort(buffer);
            // 開盤價
            buffer = new byte[4];
            bais.read(buffer);
            result.openPrice = ByteDecoder.readInt(buffer);
            // 最高價
            buffer = new byte[4];
            bais.read(buffer);
            result.highPrice = ByteDecoder.readInt(buffer);
            // 最低價
            buffer = new byte[4];
            bais.read(buffer);
            result.lowPrice = ByteDecoder.readInt(buffer);
            // 收盤價
            buffer = new byte[4];
            bais.read(buffer);
            result.closePrice = ByteDecoder.readInt(buffer);
            // 成交單位
            buffer = new byte[2];
            bais.read(buffer);
            result.lot = ByteDecoder.readShort(buffer);
            // 開盤參考價/前日收盤
            buffer = new byte[4];
            bais.read(buffer);
            result.prevClose = ByteDecoder.readInt(buffer);
            // 融資融券註記
            result.marginFlag = (byte) bais.read();
            // 貨幣幣別
            buffer = new byte[20];
            bais.read(buffer);
            result.currency = ByteDecoder.readString(buffer, 20);
            // 合約開始日
            buffer = new byte[7];
            bais.read(buffer);
            // Both contract dates are 7 raw bytes handed to PreciseDateTime, the same width as the
            // snapshot times below.
            result.startDate = new PreciseDateTime(buffer);
            // 合約到期日
            buffer = new byte[7];
            bais.read(buffer);
            result.endDate = new PreciseDateTime(buffer);
            // 限制價
            buffer = new byte[4];
            bais.read(buffer);
            result.limit = ByteDecoder.readInt(buffer);
            // 總成交量
            buffer = new byte[8];
            bais.read(buffer);
            result.volume = ByteDecoder.readLong(buffer);
            // 揭示範圍
            final int rangeCount = bais.read();
            // This loop has no available() check. When the data runs out, the remaining ranges are
            // still added, each decoded from zero-filled buffers.
            for (int i = 0; i < rangeCount; i++) {
                Range record = new Range();
                // 開始時間
                buffer = new byte[2];
                bais.read(buffer);
                record.start = ByteDecoder.readShort(buffer);
                // 結束時間
                buffer = new byte[2];
                bais.read(buffer);
                record.end = ByteDecoder.readShort(buffer);
                result.ranges.add(record);
            }
            // 揭示資料比數
            buffer = new byte[4];
            bais.read(buffer);
            final int positionCount = ByteDecoder.readInt(buffer);
            // Each position consumes 31 bytes. The loop ends early only when no bytes remain, so a
            // cut-off last record is kept with zero-filled tail fields.
            for (int i = 0; i < positionCount; i++) {
                if (bais.available() <= 0) {
                    break;
                }
                Position record = new Position();
                // 時間
                buffer = new byte[7];
                bais.read(buffer);
                record.time = new PreciseDateTime(buffer);
                // 開盤價
                buffer = new byte[4];
                bais.read(buffer);
                record.openPrice = ByteDecoder.readInt(buffer);
                // 最高價
                buffer = new byte[4];
                bais.read(buffer);
                record.highPrice = ByteDecoder.readInt(buffer);
                // 最低價
                buffer = new byte[4];
                bais.read(buffer);
                record.lowPrice = ByteDecoder.readInt(buffer);
                // 收盤價
                buffer = new byte[4];
                bais.read(buffer);
                record.closePrice = ByteDecoder.readInt(buffer);
                // 揭示成交量
                buffer = new byte[8];
                bais.read(buffer);
                record.volume = ByteDecoder.readLong(buffer);
                result.positions.add(record);
            }
        } catch (Exception e) {
        } finally {
            try {
                bais.close();
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Request parameters for build. The constructor sets every field, and callers may overwrite
     * the public fields before calling build.
     */
    public static final class Order {
        public byte type;
        public String account;
        public byte channel;
        public short quantity;
        public String separator;
        public byte mode;
        public int limitPrice;
        public PreciseDateTime fromTime;
        public PreciseDateTime toTime;

        public Order(byte type, String account, byte channel, short qty) {
            super();
            this.type = type;
            this.account = account;
            this.channel = channel;
            // Only channels 1, 2 and 3 keep the given quantity; any other channel forces it to 0,
            // so channel 4 with qty 500 is sent as 0.
            if (channel == 0x01 || channel == 0x02 || channel == 0x03) { // 盤別
                this.quantity = qty;
            } else {
                this.quantity = 0;
            }
            // Fixed defaults: a one-space separator, mode 1, limit price 400 and zero from/to
            // times.
            this.separator = " ";
            this.mode = 0x01;
            this.limitPrice = 400;
            this.fromTime = new PreciseDateTime(0, 0, 0);
            this.toTime = new PreciseDateTime(0, 0, 0);
        }
    }

    public static byte[] build(Order order) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The write order below is the wire order: type, account, channel, quantity, separator,
        // mode, limit price, then the two times.
        try {
            // 商品類別
            baos.write(order.type);
            // 帳號
            final byte[] account = new byte[20];
            // The account uses platform-default bytes, truncated or zero-padded to 20 bytes, as
            // the other builders here do.
            final byte[] source = order.account.getBytes();
            System.arraycopy(source, 0, account, 0,
                    Math.min(source.length, 20));
            baos.write(account);
            // Channel代號
            baos.write(order.channel);
            // 股數
            baos.write(ShortBytes.shortToBytes((short) order.quantity));
            // 分隔符號
            final byte[] separator = new byte[1];
            // Only the first byte of the separator's encoding is sent; the rest is dropped by the
            // 1-byte copy.
            final byte[] sep = order.separator.getBytes();
            System.arraycopy(sep, 0, separator, 0,
                    Math.min(sep.length, 1));
            baos.write(separator);
            // 委託模式
            baos.write(order.mode);
            // 限制價
            baos.write(BitUtil.intToBytes(order.limitPrice));
            // From
            baos.write(order.fromTime.toBytes());
            // To
            baos.write(order.toTime.toBytes());
        } catch (Exception e) {
        } finally {
            try {
                baos.close();
            } catch (Exception e) {}
        }
        return baos.toByteArray();
    }
}
