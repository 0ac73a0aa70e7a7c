package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Decodes one fixed-layout reply into a Packet and encodes a Symbol for a request. Every field
 * sits at a fixed offset, so the order of reads in parse is the wire layout.
 */
public final class RecordCodec extends KmmRequest {
    /**
     * Filled only for kind 4 or 5. Fields are declared in a different order than parse reads them,
     * so only the read order in parse gives the byte layout.
     */
    public static final class QuoteRecord {
        public int askSize;
        public int ask1;
        public int ask2;
        public String symbol;
        public int bidPrice;
        public int bid1;
        public int bid2;
        public int bidQty;
        public int openPrice;
        public int highPrice;
        public int lowPrice;
        public int closePrice;
        public long volume;
        public short exchange;
        public long totalVolume;
        public int prevClose;
        public int limitUp;
        public int limitDown;
        public int refPrice;
        public int ceiling;
        public int floor;
        public int tradeCount;
        public int lastSize;
        public int lastPrice;
        /**
         * Built from 4 raw bytes by the CalendarDate constructor, not read as an int.
         */
        public CalendarDate turnover;
        public int openInterest;
        public int settlePrice;
        public byte flag;
        public byte tradeStatus;
        public String remark;
        public short session;
    }

    /**
     * Shared by kinds 3 and 6. They use one identical layout.
     */
    public static final class SummaryRecord {
        public String title;
        public int dayIn;
        public int dayOut;
        public int openBal;
        public int closeBal;
        public short unit;
        public int fee2;
        public int tax2;
        public int net2;
        public int gross;
        public long sum;
        public int lots;
        public byte dir;
        public int prevBal;
        public int margin;
        public int maint;
        public int initMargin;
        public int cashIn;
        public int cashOut;
        public int interest;
        public int dividend;
        public int bonus;
        public int shares;
        public long asOf;
        public int ratio1;
        public int ratio2;
        public int totalCount;
        public char typeCode;
        public char subCode;
        public byte mark;
        public char grade;
        public int maturity;
        public int rate2;
        public int limit;
    }

    /**
     * Filled only for kind 2.
     */
    public static final class FullOrderRecord {
        public String orderId;
        public int bidQty;
        public int askQty;
        public int bidAmt;
        public int askAmt;
        public short validity;
        public int tradeNo;
        public int quotaAmt;
        public int marginAmt;
        public int feeAmt;
        public long createdAt;
        public int updatedAt;
        public byte stateFlag;
        public int errCode;
        public int cancelQty;
        public int cancelAmt;
        public int restQty;
        public int restAmt;
        public int matchQty;
        public int matchAmt;
        public int avgPrice;
        public int lastPrice;
        public int finalQty;
        public long timeStamp;
        public long expireAt;
        public long sessionId;
        /**
         * These three are built from 4 raw bytes each by CalendarDate, like QuoteRecord.turnover.
         */
        public CalendarDate priceA;
        public CalendarDate priceB;
        public CalendarDate priceC;
        public int fillQty;
        public int fillAmt;
        public int orderQty;
        public int orderAmt;
        public char orderType;
        public byte orderFlag;
        public String memo;
        public short lotSize;
        public int trailCount;
        public int ordCount;
        public int seqNo;
        public int batchNo;
        public char channelCode;
        public byte routeFlag;
        public char tailCode;
    }

    /**
     * Filled only for kind 1.
     */
    public static final class OrderRecord {
        public String name;
        public int quantity;
        public int price;
        public int amount;
        public int fee;
        public short market;
        public int tradeDate;
        public int settleDate;
        public int cost;
        public int netAmount;
        public long orderNo;
        public int seq;
        public byte side;
        public int balance;
        public int marginRatio;
        public int openQty;
        public int closeQty;
        public int available;
        public int frozen;
        public int held;
        public int dueAmount;
        public int payable;
        public int receivable;
        public long serialNo;
        public int tax;
        public int commission;
        public int rate;
        public int ratio;
        public int dayCount;
        public int term;
        public char currency;
        public char unitCode;
        public byte holdFlag;
        public char sideCode;
        public String remark;
    }

    /**
     * Header fields are always read. Only the record matching kind is filled. The other three keep
     * their default values.
     */
    public static final class InfoPacket {
        public byte version;
        public String account;
        public byte status;
        public byte channel;
        public byte kind;
        public OrderRecord order;
        public FullOrderRecord fullOrder;
        public SummaryRecord summary;
        public QuoteRecord quote;
        /**
         * All four records are created up front, so callers get non-null records whatever the
         * kind, even when the body was never read.
         */
        public InfoPacket() {
            this.order = new OrderRecord();
            this.fullOrder = new FullOrderRecord();
            this.summary = new SummaryRecord();
            this.quote = new QuoteRecord();
        }
    }

    /**
     * Passes the activity and the int argument straight to KmmRequest.
     */
    public RecordCodec(Activity activity, int i) {
        super(activity, i);
    }

    // Writes the type byte followed by the text as a zero-padded 20-byte field.
    public static byte[] serialize(Symbol symbol) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // write(int) keeps only the low eight bits, so the type takes exactly one byte.
            byteArrayOutputStream.write(symbol.type);
            // Fixed 20-byte field. Shorter text is zero-padded and longer text is cut at 20 bytes,
            // so the output is always 21 bytes. For example, "ABC" gives the type byte, then
            // 'A','B','C', then 17 zero bytes.
            byte[] bArr = new byte[20];
            // getBytes() with no argument uses the platform default charset. A multi-byte
            // character can be split at the 20-byte cut.
            byte[] bytes = symbol.text.getBytes();
            // The min() keeps arraycopy within the 20-byte field when the text is longer.
            System.arraycopy(bytes, 0, bArr, 0, Math.min(bytes.length, 20));
            byteArrayOutputStream.write(bArr);
        } catch (Exception e) {
        } catch (Throwable t) {
            try {
                byteArrayOutputStream.close();
            } catch (Exception ignored) {
            }
            throw t;
        }
        // Closing a ByteArrayOutputStream has no effect. toByteArray below still works after
        // close.
        try {
            byteArrayOutputStream.close();
        } catch (Exception ignored) {
        }
        return byteArrayOutputStream.toByteArray();
    }

    // The kind byte selects which record layout follows the header.
    public static InfoPacket parse(byte[] data) {
        InfoPacket packet = new InfoPacket();
        // Header layout is version (1 byte), account (20), status (1), channel (1), kind (1), so
        // every body starts at offset 24.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        try {
            OrderRecord orderRecord;
            // read() returns -1 at end of data, so past the end a single-byte field becomes (byte)
            // -1.
            packet.version = (byte) byteArrayInputStream.read();
            byte[] textBytes = new byte[20];
            // The return count is not checked. If fewer bytes remain, the rest of the buffer stays
            // zero and decodes as zero or empty.
            byteArrayInputStream.read(textBytes);
            packet.account = ByteDecoder.readString(textBytes, 20);
            packet.status = (byte) byteArrayInputStream.read();
            packet.channel = (byte) byteArrayInputStream.read();
            packet.kind = (byte) byteArrayInputStream.read();
            // Kind 1 body is 223 bytes, 247 with the header. Any change to a field width shifts
            // every later field.
            if (packet.kind == (byte) 1) {
                orderRecord = packet.order;
                // The name is two 40-byte UTF-16LE halves of up to 20 characters each. Each half
                // is cut at its own terminator, then the two are joined.
                byte[] buffer = new byte[40];
                byteArrayInputStream.read(buffer);
                orderRecord.name = ByteDecoder.readNullTerminatedString(buffer, "UTF-16LE");
                buffer = new byte[40];
                byteArrayInputStream.read(buffer);
                // String.valueOf keeps a null first half as the text "null" rather than failing.
                orderRecord.name = new StringBuilder(String.valueOf(orderRecord.name)).append(ByteDecoder.readNullTerminatedString(buffer, "UTF-16LE")).toString();
                // The trim runs after the join, so padding between the halves is only removed when
                // it sits at the ends.
                orderRecord.name = orderRecord.name.trim();
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.quantity = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.price = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.amount = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.fee = ByteDecoder.readInt(buffer);
                // Only 2 bytes here. Reading 4 would misalign every following field.
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                orderRecord.market = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.tradeDate = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.settleDate = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.cost = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.netAmount = ByteDecoder.readInt(buffer);
                // An 8-byte field among 4-byte ones.
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                orderRecord.orderNo = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.seq = ByteDecoder.readInt(buffer);
                // Single-byte fields are read directly, with no buffer.
                orderRecord.side = (byte) byteArrayInputStream.read();
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.balance = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.marginRatio = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.openQty = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.closeQty = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.available = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.frozen = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.held = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.dueAmount = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.payable = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.receivable = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                orderRecord.serialNo = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.tax = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.commission = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.rate = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.ratio = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.dayCount = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.term = ByteDecoder.readInt(buffer);
                // A byte is cast to char with no charset, so each value maps to the code point of
                // the same number.
                orderRecord.currency = (char) byteArrayInputStream.read();
                orderRecord.unitCode = (char) byteArrayInputStream.read();
                orderRecord.holdFlag = (byte) byteArrayInputStream.read();
                orderRecord.sideCode = (char) byteArrayInputStream.read();
                textBytes = new byte[20];
                byteArrayInputStream.read(textBytes);
                orderRecord.remark = ByteDecoder.readString(textBytes, 20);
            } else if (packet.kind == (byte) 2) {
                FullOrderRecord fullOrderRecord = packet.fullOrder;
                byte[] buffer = new byte[40];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.orderId = ByteDecoder.readNullTerminatedString(buffer, "UTF-16LE");
                buffer = new byte[40];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.orderId = new StringBuilder(String.valueOf(fullOrderRecord.orderId)).append(ByteDecoder.readNullTerminatedString(buffer, "UTF-16LE")).toString();
                fullOrderRecord.orderId = fullOrderRecord.orderId.trim();
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.bidQty = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.askQty = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.bidAmt = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.askAmt = ByteDecoder.readInt(buffer);
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.validity = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.tradeNo = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.quotaAmt = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.marginAmt = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.feeAmt = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.createdAt = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.updatedAt = ByteDecoder.readInt(buffer);
                fullOrderRecord.stateFlag = (byte) byteArrayInputStream.read();
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.errCode = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.cancelQty = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.cancelAmt = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.restQty = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.restAmt = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.matchQty = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.matchAmt = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.avgPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.lastPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.finalQty = ByteDecoder.readInt(buffer);
                // Three consecutive 8-byte fields, 24 bytes in all.
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.timeStamp = ByteDecoder.readLong(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.expireAt = ByteDecoder.readLong(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.sessionId = ByteDecoder.readLong(buffer);
                // Each CalendarDate takes exactly 4 bytes from the stream.
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.priceA = new CalendarDate(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.priceB = new CalendarDate(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.priceC = new CalendarDate(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.fillQty = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.fillAmt = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.orderQty = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.orderAmt = ByteDecoder.readInt(buffer);
                fullOrderRecord.orderType = (char) byteArrayInputStream.read();
                fullOrderRecord.orderFlag = (byte) byteArrayInputStream.read();
                // The memo is read with a 20-byte buffer, the same length passed to readString.
                buffer = new byte[20];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.memo = ByteDecoder.readString(buffer, 20);
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.lotSize = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.trailCount = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.ordCount = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.seqNo = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.batchNo = ByteDecoder.readInt(buffer);
                fullOrderRecord.channelCode = (char) byteArrayInputStream.read();
                fullOrderRecord.routeFlag = (byte) byteArrayInputStream.read();
                fullOrderRecord.tailCode = (char) byteArrayInputStream.read();
            } else if (packet.kind == (byte) 3 || packet.kind == (byte) 6) {
                SummaryRecord summaryRecord = packet.summary;
                byte[] buffer = new byte[40];
                byteArrayInputStream.read(buffer);
                summaryRecord.title = ByteDecoder.readNullTerminatedString(buffer, "UTF-16LE");
                buffer = new byte[40];
                byteArrayInputStream.read(buffer);
                summaryRecord.title = new StringBuilder(String.valueOf(summaryRecord.title)).append(ByteDecoder.readNullTerminatedString(buffer, "UTF-16LE")).toString();
                summaryRecord.title = summaryRecord.title.trim();
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.dayIn = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.dayOut = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.openBal = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.closeBal = ByteDecoder.readInt(buffer);
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                summaryRecord.unit = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.fee2 = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.tax2 = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.net2 = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.gross = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                summaryRecord.sum = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.lots = ByteDecoder.readInt(buffer);
                summaryRecord.dir = (byte) byteArrayInputStream.read();
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.prevBal = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.margin = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.maint = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.initMargin = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.cashIn = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.cashOut = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.interest = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.dividend = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.bonus = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.shares = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                summaryRecord.asOf = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.ratio1 = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.ratio2 = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.totalCount = ByteDecoder.readInt(buffer);
                summaryRecord.typeCode = (char) byteArrayInputStream.read();
                summaryRecord.subCode = (char) byteArrayInputStream.read();
                summaryRecord.mark = (byte) byteArrayInputStream.read();
                summaryRecord.grade = (char) byteArrayInputStream.read();
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.maturity = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.rate2 = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.limit = ByteDecoder.readInt(buffer);
            } else if (packet.kind == (byte) 4 || packet.kind == (byte) 5) {
                QuoteRecord quoteRecord = packet.quote;
                byte[] buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.openPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.highPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.lowPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.closePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                quoteRecord.exchange = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.bidQty = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                quoteRecord.totalVolume = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.prevClose = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.limitUp = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.limitDown = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.refPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.ceiling = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.floor = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.tradeCount = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.lastSize = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.lastPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.turnover = new CalendarDate(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.openInterest = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.settlePrice = ByteDecoder.readInt(buffer);
                quoteRecord.flag = (byte) byteArrayInputStream.read();
                // The remark gets its own array, but it is the same 20-byte width as the other
                // text fields.
                byte[] remarkBytes = new byte[20];
                byteArrayInputStream.read(remarkBytes);
                quoteRecord.remark = ByteDecoder.readString(remarkBytes, 20);
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                quoteRecord.session = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.bid1 = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.ask1 = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.bid2 = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.ask2 = ByteDecoder.readInt(buffer);
                quoteRecord.tradeStatus = (byte) byteArrayInputStream.read();
                // The symbol field is only 2 bytes on the wire.
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                quoteRecord.symbol = ByteDecoder.readString(buffer, 2);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.bidPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                quoteRecord.volume = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.askSize = ByteDecoder.readInt(buffer);
            }
        } catch (Exception e) {
        } catch (Throwable t) {
            try {
                byteArrayInputStream.close();
            } catch (Exception ignored) {
            }
            throw t;
        }
        // Closing a ByteArrayInputStream has no effect, so this is only for symmetry with the
        // error path.
        try {
            byteArrayInputStream.close();
        } catch (Exception ignored) {
        }
        return packet;
    }

    @Override
    public final int getFunctionCode() {
        // A fixed code handed to KmmRequest to identify this request type.
        return 1345323023;
    }

    @Override
    public final int getMode() {
        return 1;
    }
}
