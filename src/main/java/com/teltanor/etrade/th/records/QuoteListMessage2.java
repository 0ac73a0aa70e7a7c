/*
 * Decodes a counted list of fixed 107-byte quote records into Quote objects, and encodes a
 * single-symbol request. For each record decode reads, in order: a market byte, a 20-byte symbol,
 * a four-byte last price, a two-byte short, and twenty four-byte ints in the order of the Quote
 * fields. Each value comes from its own freshly allocated buffer, so only the stream position
 * decides which bytes land in which field. Exceptions are caught and the quotes decoded so far are
 * returned.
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

/**
 * <pre>
 * 即期報價
 *
 * iCount                : int      // 筆數
 *
 *  市場別                 char(1)
 *  商品別                 char(20)
 *  成交價                 int
 *  單量                   short
 *  開盤價                 int
 *  最高價                 int
 *  最低價                 int
 *  收盤價                 int
 *  昨收                   int
 *  最佳買價               int
 *  最佳賣價               int
 *  最佳買量               int
 *  最佳賣量               int
 *  總單量                 int
 *  總價金                 int
 *  平盤                   int
 *  跌停                   int
 *  當日最高               int
 *  當日最低               int
 *  股數                   int
 *  週轉率                 int
 *  未平倉合約數           int
 *  成交筆數               int
 *  時間                   int
 * </pre>
 */
public final class QuoteListMessage2 extends KmmRequest {
    public QuoteListMessage2(Activity parent, int connectMode) {
        super(parent, connectMode);
    }
    @Override
    public final int getMode() {
        return 1;
    }
    @Override
    public final int getFunctionCode() {
        return 1345323033;
    }

    /**
     * Declaration order mirrors the order decode consumes bytes. Adding or moving a read in decode
     * shifts every later value.
     */
    public static final class Quote {
        public byte type;
        public String symbol;
        public int lastPrice;
        /**
         * This is the only two-byte number in a quote record; every other number after the symbol
         * is four bytes.
         */
        public short tickSize;
        public int openPrice;
        public int highPrice;
        public int lowPrice;
        public int closePrice;
        public int prevClose;
        public int bidPrice;
        public int askPrice;
        public int bidQty;
        public int askQty;
        public int totalVolume;
        public int totalAmount;
        public int limitUp;
        public int limitDown;
        public int dayHigh;
        public int dayLow;
        public int shares;
        public int turnover;
        public int openInterest;
        public int trades;
        public int timestamp;
    }
    /**
     * quotes starts empty, so callers get a usable list even when decode fails on the first byte.
     */
    public static final class QuoteList {
        public List<Quote> quotes;

        public QuoteList() {
            quotes =  new ArrayList<Quote>();
        }
    }
    /**
     * decode QuoteList from byte[]
     * @param src	byte array source
     * @return		decoded object
     */
    public static QuoteList decode(byte[] src) {
        QuoteList record = new QuoteList();
        // A null src throws from this constructor, outside the try, and reaches the caller.
        ByteArrayInputStream bis = new ByteArrayInputStream(src);
        try {
            byte[] entryCount = new byte[4];
            bis.read(entryCount);
            // Ends at the declared count or when the stream is empty. With 2 declared and 214
            // bytes after the count, both quotes decode. With 150 bytes, the second quote gets 43
            // real bytes (through closePrice) and is added with the rest decoded from zero-filled
            // buffers.
            for(int i = 0, n = ByteDecoder.readInt(entryCount); i < n && bis.available() > 0; i++) {
                Quote quote = new Quote();
                // At end of stream read() yields -1, stored here as (byte)-1.
                quote.type = (byte)bis.read();
                byte[] symbol = new byte[20];
                bis.read(symbol);
                quote.symbol = ByteDecoder.readString(symbol, 20);
                byte[] lastPrice = new byte[4];
                bis.read(lastPrice);
                quote.lastPrice = ByteDecoder.readInt(lastPrice);
                byte[] tickSize = new byte[2];
                bis.read(tickSize);
                quote.tickSize = ByteDecoder.readShort(tickSize);
                byte[]	openPrice = new byte[4];
                bis.read(openPrice);
                quote.openPrice = ByteDecoder.readInt(openPrice);
                byte[]	highPrice = new byte[4];
                bis.read(highPrice);
                quote.highPrice = ByteDecoder.readInt(highPrice);
                byte[]	lowPrice = new byte[4];
                bis.read(lowPrice);
                quote.lowPrice = ByteDecoder.readInt(lowPrice);
                byte[]	closePrice = new byte[4];
                bis.read(closePrice);
                quote.closePrice = ByteDecoder.readInt(closePrice);
                byte[]	prevClose = new byte[4];
                bis.read(prevClose);
                quote.prevClose = ByteDecoder.readInt(prevClose);
                byte[]	bidPrice = new byte[4];
                bis.read(bidPrice);
                quote.bidPrice = ByteDecoder.readInt(bidPrice);
                byte[]	askPrice = new byte[4];
                bis.read(askPrice);
                quote.askPrice = ByteDecoder.readInt(askPrice);
                byte[]	bidQty = new byte[4];
                bis.read(bidQty);
                quote.bidQty = ByteDecoder.readInt(bidQty);
                byte[]	askQty = new byte[4];
                bis.read(askQty);
                quote.askQty = ByteDecoder.readInt(askQty);
                byte[]	totalVolume = new byte[4];
                bis.read(totalVolume);
                quote.totalVolume = ByteDecoder.readInt(totalVolume);
                byte[]	totalAmount = new byte[4];
                bis.read(totalAmount);
                quote.totalAmount = ByteDecoder.readInt(totalAmount);
                byte[]	limitUp = new byte[4];
                bis.read(limitUp);
                quote.limitUp = ByteDecoder.readInt(limitUp);
                byte[]	limitDown = new byte[4];
                bis.read(limitDown);
                quote.limitDown = ByteDecoder.readInt(limitDown);
                byte[]	dayHigh = new byte[4];
                bis.read(dayHigh);
                quote.dayHigh = ByteDecoder.readInt(dayHigh);
                byte[]	dayLow = new byte[4];
                bis.read(dayLow);
                quote.dayLow = ByteDecoder.readInt(dayLow);
                byte[]	shares = new byte[4];
                bis.read(shares);
                quote.shares = ByteDecoder.readInt(shares);
                byte[]	turnover = new byte[4];
                bis.read(turnover);
                quote.turnover = ByteDecoder.readInt(turnover);
                byte[]	openInterest = new byte[4];
                bis.read(openInterest);
                quote.openInterest = ByteDecoder.readInt(openInterest);
                byte[]	trades = new byte[4];
                bis.read(trades);
                quote.trades = ByteDecoder.readInt(trades);
                byte[]	timestamp = new byte[4];
                bis.read(timestamp);
                // These are the last four of the 107 bytes; the next record's market byte follows
                // immediately with no separator.
                quote.timestamp = ByteDecoder.readInt(timestamp);
                record.quotes.add(quote);
            }
        } catch (Exception e) {
            ;
        } finally {
            try {bis.close();} catch (Exception e) {}
        }
        return record;
    }

    /**
     * encode requests from Symbol array
     * @param src	Symbol array
     * @return		byte arrays for KM request
     */
    public static byte[] encode(Symbol[] src) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // count is 1, so the header always declares one entry and only src[0] is written. src must
        // therefore hold at least one element with non-null text.
        int count = 1;
        try {
            // The four-byte count from BitUtil.intToBytes precedes the entries.
            bos.write(BitUtil.intToBytes(count));

            for(int i = 0; i < count; i++) {
                bos.write(src[i].type);
                byte[] symbolBytes = new byte[20];
                byte[] srcBytes = src[i].text.getBytes();
                // Symbol text is truncated to 20 bytes and zero-padded, giving a 25-byte request
                // in total (4 + 1 + 20).
                System.arraycopy(srcBytes, 0, symbolBytes, 0, Math.min(srcBytes.length, 20));
                bos.write(symbolBytes);
            }
        } catch (Exception e) {
            // A null or empty src fails inside the try, leaving only the four count bytes in the
            // output.
            ;
        } finally {
            try {bos.close();} catch (Exception e) {}
        }
        return bos.toByteArray();
    }
}
