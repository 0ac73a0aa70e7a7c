/*
 * Defines a KmmRequest subclass that reports mode 1 and a fixed function code. It also has two
 * static helpers. encode turns a Symbol into a 21-byte request, and decode turns a reply byte
 * array into an AccountSummary. decode reads the stream strictly in field order: a 79-byte fixed
 * block, then a list of Range pairs whose count is one byte, then a list of Holding records whose
 * count is four bytes. Both helpers catch every exception and return whatever was built so far, so
 * a short or malformed reply gives a partly filled object rather than an error.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.time.TimeOfDay;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class AccountSummaryMessage extends KmmRequest {
    public AccountSummaryMessage(Activity parent, int connectMode) {
        super(parent, connectMode);
    }
    @Override
    public final int getMode() {
        return 1;
    }
    @Override
    public final int getFunctionCode() {
        return 1345323038;
    }

    /**
     * One price-level span, read as two consecutive two-byte shorts: begin, then end.
     */
    public static final class Range {
        public short begin;
        public short end;
    }

    /**
     * One 27-byte reply entry: a three-byte time followed by three eight-byte longs.
     */
    public static final class Holding {
        public TimeOfDay	time;
        public long	amount;
        public long	fee;
        public long	balance;
    }

    /**
     * Fields are filled in the exact order decode reads them. Both lists start empty, so callers
     * can iterate them even when the reply carries no ranges or holdings.
     */
    public static final class AccountSummary {
        public byte market;
        public String code;
        public long openPrice;
        public long highPrice;
        public long lowPrice;
        public int bidQty;
        public int askQty;
        public int buyCount;
        public int sellCount;
        public int totalQty;
        public int totalCount;
        public short lotSize;
        public short tickSize;
        public short decimals;
        public int flags;
        public List<Range> levels;
        public List<Holding>	holdings;

        public AccountSummary() {
            levels = new ArrayList<Range>();
            holdings = new ArrayList<Holding>();
        }
    }

    /**
     * decode AccountSummary from byte[]
     * @param src	byte array source
     * @return		decoded object
     */
    public static AccountSummary decode(byte[] src) {
        AccountSummary summary = new AccountSummary();
        // A null src throws from this constructor, outside the try, and reaches the caller. A
        // short src leaves later fixed-size buffers partly or wholly zero, because read(byte[])
        // copies only the bytes that remain.
        ByteArrayInputStream bis = new ByteArrayInputStream(src);
        try {
            // On an empty stream read() returns -1, which the cast stores as (byte)-1.
            summary.market = (byte)bis.read();

            byte[] code = new byte[20];
            bis.read(code);
            summary.code = ByteDecoder.readString(code, 20);
            byte[] openPrice = new byte[8];	// 開盤價
            bis.read(openPrice);
            summary.openPrice = ByteDecoder.readLong(openPrice);
            byte[] highPrice = new byte[8];	// 最高價
            bis.read(highPrice);
            summary.highPrice = ByteDecoder.readLong(highPrice);
            byte[] lowPrice = new byte[8];	// 最低價
            bis.read(lowPrice);
            summary.lowPrice = ByteDecoder.readLong(lowPrice);

            byte[]	bidQty = new byte[4];	// Bid Qty
            bis.read(bidQty);
            summary.bidQty = ByteDecoder.readInt(bidQty);

            byte[]	askQty = new byte[4];	// Ask Qty
            bis.read(askQty);
            summary.askQty = ByteDecoder.readInt(askQty);


            byte[]	buyCount = new byte[4];
            bis.read(buyCount);
            summary.buyCount = ByteDecoder.readInt(buyCount);

            byte[] sellCount = new byte[4];
            bis.read(sellCount);
            summary.sellCount = ByteDecoder.readInt(sellCount);

            byte[] totalQty = new byte[4];
            bis.read(totalQty);
            summary.totalQty = ByteDecoder.readInt(totalQty);
            byte[] totalCount = new byte[4];
            bis.read(totalCount);
            summary.totalCount = ByteDecoder.readInt(totalCount);
            byte[] lotSize = new byte[2];
            bis.read(lotSize);
            summary.lotSize = ByteDecoder.readShort(lotSize);
            byte[] tickSize = new byte[2];
            bis.read(tickSize);
            summary.tickSize = ByteDecoder.readShort(tickSize);
            byte[] decimals = new byte[2];
            bis.read(decimals);
            summary.decimals = ByteDecoder.readShort(decimals);
            byte[] flags = new byte[4];
            bis.read(flags);
            summary.flags = ByteDecoder.readInt(flags);

            // level count is a single byte
            for(int i=0, n=(int)bis.read(); i < n; i++) {
                // The range count came from a single read(), so there are at most 255 ranges. At
                // end of stream read() returns -1 and this loop is skipped. There is no
                // available() check here, so a count larger than the remaining data adds ranges
                // decoded from zero-filled buffers.
                Range range = new Range();

                byte [] level = new byte[2];
                bis.read(level);
                range.begin = ByteDecoder.readShort(level);
                level = new byte[2];
                bis.read(level);
                range.end = ByteDecoder.readShort(level);
                summary.levels.add(range);
            }
            // The four-byte holding count follows the last range directly, so the range count must
            // match the data or every holding is read from the wrong offset.
            byte []	entryCount = new byte[4];
            bis.read(entryCount);
            // Stops at the declared count or when the stream is empty, whichever comes first. The
            // check runs only before each entry, so a truncated final entry is still added, with
            // its tail decoded from zero-filled buffers.
            for(int i=0, n = ByteDecoder.readInt(entryCount); i < n && bis.available() > 0; i++) {
                Holding holding = new Holding();			// Holding
                byte[] time = new byte[3];		// TransT
                bis.read(time);
                // The three raw bytes are passed to TimeOfDay together with 0; no other conversion
                // happens here.
                holding.time = new TimeOfDay(time, 0);

                byte[] amount = new byte[8];    // 成交金額
                bis.read(amount);
                holding.amount = ByteDecoder.readLong(amount);
                byte[] fee = new byte[8];		// 成交手續費
                bis.read(fee);
                holding.fee = ByteDecoder.readLong(fee);
                byte[] balance = new byte[8];	 // 客戶餘額
                bis.read(balance);
                holding.balance = ByteDecoder.readLong(balance);
                summary.holdings.add(holding);
            }
        } catch (Exception e) {
            // Any exception ends decoding silently. Fields and list entries read before it stay in
            // the returned summary.
            ;
        } finally {
            try {bis.close();} catch (Exception e) {}
        }
        return summary;
    }

    /**
     * <pre>
     * Market(1)
     * Code(20)
     * </pre>
     */
    public static byte [] encode(Symbol key) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // write(int) keeps only the low eight bits, so the market takes exactly one byte.
            bos.write(key.type);
            byte[] code = new byte[20];
            byte[] codeBytes = key.text.getBytes();
            // getBytes() uses the platform default charset. The bytes are copied into a
            // zero-padded 20-byte field and anything past 20 bytes is dropped; for example "2330"
            // gives four code bytes followed by sixteen zeros.
            System.arraycopy(codeBytes, 0, code, 0, Math.min(codeBytes.length, 20));
            bos.write(code);
        } catch (Exception e) {
            ;
        } finally {
            try {bos.close();} catch (Exception e) {}
        }
        // A complete request is 21 bytes. A null key or null text throws inside the try, leaving
        // only what was already written, possibly an empty array.
        return bos.toByteArray();
    }
}
