/*
 * Encodes a batch quote request for a list of symbols and decodes the reply into one Quote per
 * product. build writes a count, then a 13-byte entry per symbol (1 type byte, 12 code bytes).
 * parse reads a 4-byte count, then fixed 133-byte records in field order. Each field is read at a
 * position set by all the fields before it, so the read sequence must match the reply layout
 * exactly. Both methods swallow exceptions and return what they produced so far.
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

public final class StockQuotePacket extends KmmRequest {
    public StockQuotePacket(Activity activity, int timeout) {
        super(activity, timeout);
    }

    @Override
    public final int getFunctionCode() {
        return 0x50300018;
    }

    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * One 133-byte record, in declaration order: 1 type, 12 code, 20 name, 1 flag, four 4-byte
     * fields, a 2-byte lot, nine 4-byte fields, 1 status, five 4-byte fields and three 8-byte
     * fields.
     */
    public static final class Quote {
        public byte   type;
        public String code;
        public String name;
        public byte   flag;
        public int    bidPrice;
        public int    askPrice;
        public int    lastPrice;
        public int    volume;
        public short  lot;
        public int    prevClose;
        public int    highPrice;
        public int    lowPrice;
        public int    upperLimit;
        public int    lowerLimit;
        public int    refPrice;
        public int    openInterest;
        public int    turnover;
        public int    tradeCount;
        public byte   status;
        public int    bidQty;
        public int    askQty;
        public int    ratio;
        public int    margin;
        public int    limit;
        public long   netValue;
        public long   amountTotal;
        public long   totalValue;
    }

    public static final class Body {
        public List<Quote> quotes = new ArrayList<>();
    }

    public static Body parse(byte[] data) {
        Body result = new Body();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        byte[] buffer;
        try {
            // 總筆數
            buffer = new byte[4];
            bais.read(buffer);
            final int count = ByteDecoder.readInt(buffer);
            for (int i = 0; i < count; i++) {
                // The loop stops only when the stream is empty. A last record shorter than 133
                // bytes is still added, with its missing fields decoded from zero-filled buffers.
                if (bais.available() <= 0) {
                    break;
                }
                Quote record = new Quote();
                // 商品類型
                record.type = (byte) bais.read();
                // 商品代號
                buffer = new byte[12];
                bais.read(buffer);
                // The code is 12 bytes wide, the same width build uses when it writes each
                // symbol's code.
                record.code = ByteDecoder.readString(buffer, 12);
                // 名稱
                buffer = new byte[20];
                bais.read(buffer);
                record.name = ByteDecoder.readString(buffer, 20);
                // 幣別旗標/報價註記/另外幣別
                record.flag = (byte) bais.read();
                // 揭示買價
                buffer = new byte[4];
                bais.read(buffer);
                record.bidPrice = ByteDecoder.readInt(buffer);
                // 揭示賣價
                buffer = new byte[4];
                bais.read(buffer);
                record.askPrice = ByteDecoder.readInt(buffer);
                // 成交價/指數
                buffer = new byte[4];
                bais.read(buffer);
                record.lastPrice = ByteDecoder.readInt(buffer);
                // 成交量
                buffer = new byte[4];
                bais.read(buffer);
                record.volume = ByteDecoder.readInt(buffer);
                // 成交單位
                buffer = new byte[2];
                bais.read(buffer);
                record.lot = ByteDecoder.readShort(buffer);
                // 前日收盤/指數
                buffer = new byte[4];
                bais.read(buffer);
                record.prevClose = ByteDecoder.readInt(buffer);
                // 最高價
                buffer = new byte[4];
                bais.read(buffer);
                record.highPrice = ByteDecoder.readInt(buffer);
                // 最低價
                buffer = new byte[4];
                bais.read(buffer);
                record.lowPrice = ByteDecoder.readInt(buffer);
                // 漲停價
                buffer = new byte[4];
                bais.read(buffer);
                record.upperLimit = ByteDecoder.readInt(buffer);
                // 跌停價
                buffer = new byte[4];
                bais.read(buffer);
                record.lowerLimit = ByteDecoder.readInt(buffer);
                // 開盤參考價
                buffer = new byte[4];
                bais.read(buffer);
                record.refPrice = ByteDecoder.readInt(buffer);
                // 未平倉量
                buffer = new byte[4];
                bais.read(buffer);
                record.openInterest = ByteDecoder.readInt(buffer);
                // 累計成交量/換手率
                buffer = new byte[4];
                bais.read(buffer);
                record.turnover = ByteDecoder.readInt(buffer);
                // 累計成交筆
                buffer = new byte[4];
                bais.read(buffer);
                record.tradeCount = ByteDecoder.readInt(buffer);
                // 狀態碼
                record.status = (byte) bais.read();
                // 揭示買量
                buffer = new byte[4];
                bais.read(buffer);
                record.bidQty = ByteDecoder.readInt(buffer);
                // 揭示賣量
                buffer = new byte[4];
                bais.read(buffer);
                record.askQty = ByteDecoder.readInt(buffer);
                // 融資比率
                buffer = new byte[4];
                bais.read(buffer);
                record.ratio = ByteDecoder.readInt(buffer);
                // 融資保證金
                buffer = new byte[4];
                bais.read(buffer);
                record.margin = ByteDecoder.readInt(buffer);
                // 限制價
                buffer = new byte[4];
                bais.read(buffer);
                record.limit = ByteDecoder.readInt(buffer);
                // 交換淨值
                buffer = new byte[8];
                bais.read(buffer);
                record.netValue = ByteDecoder.readLong(buffer);
                // 累計買賣超張
                buffer = new byte[8];
                bais.read(buffer);
                record.amountTotal = ByteDecoder.readLong(buffer);
                // 參與人未平倉量
                buffer = new byte[8];
                bais.read(buffer);
                record.totalValue = ByteDecoder.readLong(buffer);
                result.quotes.add(record);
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
     * A null array or a null element throws inside the try, so the output stops at whatever was
     * written before it; a null array gives an empty result.
     */
    public static byte[] build(Symbol[] symbols) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // 筆數
            baos.write(BitUtil.intToBytes(symbols.length));
            for (int i = 0; i < symbols.length; i++) {
                // 商品類別
                baos.write(symbols[i].type);
                // 商品代號
                final byte[] code = new byte[12];
                // Default-charset bytes are cut or zero-padded to 12, so "ABC" becomes 3 bytes
                // followed by 9 zeros.
                final byte[] source = symbols[i].text.getBytes();
                System.arraycopy(source, 0, code, 0,
                        Math.min(source.length, 12));
                baos.write(code);
            }
        } catch (Exception e) {
        } finally {
            try {
                baos.close();
            } catch (Exception e) {
            }
        }
        return baos.toByteArray();
    }
}
