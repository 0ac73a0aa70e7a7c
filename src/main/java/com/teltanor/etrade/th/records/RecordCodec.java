/*
 * Converts between raw byte arrays and typed records: serialize packs a Symbol into a short
 * request block, and parse unpacks a reply into an InfoPacket. parse reads a 24-byte header
 * (version byte, 20-byte account text, then status, channel and kind bytes) and then fills at most
 * one of four record layouts, chosen by kind. Every read advances one shared ByteArrayInputStream,
 * so the order of statements in each branch is the byte layout itself, and moving or removing a
 * read shifts every field after it. The class extends KmmRequest and reports a fixed function code
 * and mode.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.time.CalendarDate;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Decodes one fixed-layout reply into a Packet and encodes a Symbol for a request. Every field
 * sits at a fixed offset, so the order of reads in parse is the wire layout. Body fields carry the
 * names QuoteMoreInfo reads: the symbol blocks (type byte, 20-byte text, decimals short) follow the
 * layout, the other slots are matched by type in the order QuoteMoreInfo clears them.
 */
public final class RecordCodec extends KmmRequest {
    /**
     * Filled for kinds 4 and 5. Unlike the other three layouts, its body starts straight after the
     * header with no 80-byte text block. The declaration order here does not follow the wire
     * order: parse alone fixes the layout, which covers 136 body bytes and ends at offset 160.
     */
    public static final class QuoteRecord {
        public int askSize;
        public int underlyingReferencePrice;
        public int ask2;
        /**
         * Decoded from a two-byte text field at offset 142, using readString with length 2.
         */
        public String symbol;
        public int bidPrice;
        public int underlyingLastPrice;
        public int bid2;
        public int latestReferencePrice;
        public int basePrice;
        public int referencePrice;
        public int baseHighPrice;
        public int baseLowPrice;
        /**
         * Eight-byte value read at offset 148, just before askSize, which is the last field of the
         * quote body.
         */
        public long totalVolume;
        /**
         * Read from two bytes at offset 40, right after the four opening ints.
         */
        public short priceDecimals;
        public long volume;
        public int netChange;
        public int lastPrice;
        public int quotePrice;
        public int secondaryQuotePrice;
        public int field2Value;
        public int holdingQuantity;
        public int updateCount;
        public int highPrice;
        public int lowPrice;
        /**
         * Built by passing four raw bytes at offset 90 to the CalendarDate constructor, not
         * through ByteDecoder.
         */
        public CalendarDate turnover;
        public int openInterest;
        public int settlePrice;
        /**
         * A single byte at offset 102. If input runs out, read() returns -1, so this field becomes
         * -1 rather than 0.
         */
        public byte underlyingType;
        public byte flag;
        /**
         * A 20-byte text field at offset 103, decoded by readString with length 20.
         */
        public String remark;
        /**
         * Read from two bytes at offset 123, right after the remark field.
         */
        public short underlyingDecimals;
    }

    /**
     * Filled for both kind 3 and kind 6, which share this one layout. The body runs from offset 24
     * to offset 227.
     */
    public static final class SummaryRecord {
        /**
         * Built by joining two 40-byte UTF-16LE chunks, each decoded separately with
         * readNullTerminatedString, and then trimming the result. Each chunk holds at most 20 code
         * units.
         */
        public String title;
        public int basePrice;
        public int referencePrice;
        public int baseHighPrice;
        public int baseLowPrice;
        public short priceDecimals;
        public int latestReferencePrice;
        public int highPrice;
        public int lowPrice;
        public int gross;
        public long volume;
        public int capital;
        /**
         * A single byte at offset 150, read directly after the four-byte capital, so the two
         * fields together take five bytes.
         */
        public byte capitalExponent;
        public int lastPrice;
        public int quotePrice;
        public int nav;
        public int premiumDiscount;
        public int dividendYield;
        public int marketValue;
        public int interest;
        public int dividend;
        public int bonus;
        public int shares;
        /**
         * An eight-byte value read at offset 191.
         */
        public long asOf;
        public int ratio1;
        public int ratio2;
        public int totalCount;
        /**
         * typeCode, subCode, mark and grade are four single bytes at offsets 211 to 214. Each char
         * cast of read() gives a value from U+0000 to U+00FF, or U+FFFF once the input is
         * exhausted.
         */
        public char typeCode;
        public char subCode;
        public byte mark;
        public char grade;
        public int maturity;
        public int rate2;
        /**
         * The last int, read at offset 223. It ends the summary body at offset 227.
         */
        public int limit;
    }

    /**
     * Filled for kind 2. This is the longest layout: the body ends at offset 286.
     */
    public static final class FullOrderRecord {
        public String orderId;
        public int basePrice;
        public int referencePrice;
        public int baseHighPrice;
        public int baseLowPrice;
        public short priceDecimals;
        public int latestReferencePrice;
        public int highPrice;
        public int lowPrice;
        public int feeAmt;
        public long volume;
        public int capital;
        public byte capitalExponent;
        public int lastPrice;
        public int quotePrice;
        public int cancelAmt;
        public int restQty;
        public int restAmt;
        public int matchQty;
        public int matchAmt;
        public int avgPrice;
        public int errCode;
        public int finalQty;
        /**
         * ratioLeft, ratioRight and sessionId are consecutive eight-byte reads at offsets 191, 199
         * and 207.
         */
        public long ratioLeft;
        public long ratioRight;
        public long sessionId;
        /**
         * priceA, priceB and priceC are each built from four raw bytes, at offsets 215, 219 and
         * 223, by the CalendarDate constructor rather than ByteDecoder.readInt.
         */
        public CalendarDate priceA;
        public CalendarDate priceB;
        public CalendarDate priceC;
        public int exercisePrice;
        public int fillAmt;
        public int orderQty;
        public int orderAmt;
        public char orderType;
        public byte underlyingType;
        /**
         * A 20-byte text field at offset 245, decoded by readString with length 20.
         */
        public String underlyingText;
        public short underlyingDecimals;
        public int underlyingLastPrice;
        public int underlyingReferencePrice;
        public int seqNo;
        public int batchNo;
        public char channelCode;
        public byte routeFlag;
        /**
         * The final single byte, at offset 285.
         */
        public char tailCode;
    }

    /**
     * Filled for kind 1. The body ends at offset 247; any bytes after that are never read.
     */
    public static final class OrderRecord {
        public String name;
        public int basePrice;
        public int referencePrice;
        public int baseHighPrice;
        public int baseLowPrice;
        public short priceDecimals;
        public int latestReferencePrice;
        public int highPrice;
        public int lowPrice;
        public int netAmount;
        public long volume;
        public int capital;
        public byte capitalExponent;
        public int lastPrice;
        public int quotePrice;
        public int peRatio;
        public int pbvRatio;
        public int dividendYield;
        public int eps;
        public int held;
        public int dueAmount;
        public int payable;
        public int receivable;
        /**
         * An eight-byte value at offset 191, between receivable and tax.
         */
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
        /**
         * A 20-byte text field at offset 227. It is the last field of this layout.
         */
        public String remark;
    }

    /**
     * Holds the header fields plus all four record objects. parse fills at most one record, so
     * callers must check kind to know which record carries data.
     */
    public static final class InfoPacket {
        public byte version;
        /**
         * A 20-byte text field at offset 1, decoded by readString with length 20.
         */
        public String account;
        public byte status;
        public byte channel;
        /**
         * The header byte at offset 23. Values 1 to 6 pick a layout; any other value, including -1
         * from exhausted input, leaves every record at its defaults.
         */
        public byte kind;
        public OrderRecord order;
        public FullOrderRecord fullOrder;
        public SummaryRecord summary;
        public QuoteRecord quote;
        public InfoPacket() {
            this.order = new OrderRecord();
            this.fullOrder = new FullOrderRecord();
            this.summary = new SummaryRecord();
            this.quote = new QuoteRecord();
        }
    }

    /**
     * Hands both arguments to KmmRequest. serialize and parse are static, so neither needs an
     * instance.
     */
    public RecordCodec(Activity activity, int screen) {
        super(activity, screen);
    }

    // Writes the type byte followed by the text as a zero-padded 20-byte field.
    public static byte[] serialize(Symbol symbol) {
        // On success the result is 21 bytes. For example, type 3 with text "AB" gives one byte for
        // the type, then 'A' and 'B', then 18 zero bytes.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // ByteArrayOutputStream.write(int) keeps only the low 8 bits of the value passed.
            byteArrayOutputStream.write(symbol.type);
            byte[] textBytes = new byte[20];
            // getBytes() uses the platform default charset, so a character may take more than one
            // of the 20 slots.
            byte[] bytes = symbol.text.getBytes();
            // Math.min truncates text longer than 20 bytes, which can split a multi-byte
            // character. The zero padding comes from the fresh array, because unwritten slots stay
            // 0.
            System.arraycopy(bytes, 0, textBytes, 0, Math.min(bytes.length, 20));
            byteArrayOutputStream.write(textBytes);
        } catch (Exception e) {
        } catch (Throwable t) {
            // Only throwables that are not Exceptions, such as Error, reach here, because
            // Exception is caught first. The stream is closed and the throwable rethrown.
            try {
                byteArrayOutputStream.close();
            } catch (Exception ignored) {
            }
            throw t;
        }
        try {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
            // written bytes afterwards.
            byteArrayOutputStream.close();
        } catch (Exception ignored) {
        }
        // If an Exception was swallowed, this returns whatever was written before it. A null
        // symbol fails at symbol.type, giving an empty array; a null text fails after the type
        // byte, giving one byte.
        return byteArrayOutputStream.toByteArray();
    }

    // The kind byte selects which record layout follows the header.
    public static InfoPacket parse(byte[] data) {
        // Allocated before any read, so a packet is returned even when decoding stops partway
        // through.
        InfoPacket packet = new InfoPacket();
        // Built outside the try block, so a null data array throws from parse instead of being
        // swallowed.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        try {
            OrderRecord orderRecord;
            // Header offset 0. read() returns -1 at end of input, so empty data gives version,
            // status, channel and kind of -1. No branch then matches, and the packet comes back
            // with empty records.
            packet.version = (byte) byteArrayInputStream.read();
            byte[] textBytes = new byte[20];
            // read(byte[]) may fill fewer bytes than the buffer holds when data is short. The
            // unfilled tail stays zero, with no error raised.
            byteArrayInputStream.read(textBytes);
            packet.account = ByteDecoder.readString(textBytes, 20);
            packet.status = (byte) byteArrayInputStream.read();
            packet.channel = (byte) byteArrayInputStream.read();
            // The kind byte sits at offset 23, so every record body starts at offset 24.
            packet.kind = (byte) byteArrayInputStream.read();
            if (packet.kind == (byte) 1) {
                orderRecord = packet.order;
                // The name comes from two 40-byte chunks, at offsets 24 and 64. Together they take
                // the body up to offset 104.
                byte[] buffer = new byte[40];
                byteArrayInputStream.read(buffer);
                orderRecord.name = ByteDecoder.readNullTerminatedString(buffer, "UTF-16LE");
                buffer = new byte[40];
                byteArrayInputStream.read(buffer);
                // The second chunk's text is appended directly to the first, so the name can hold
                // up to 40 UTF-16 code units in total.
                orderRecord.name = new StringBuilder(String.valueOf(orderRecord.name)).append(ByteDecoder.readNullTerminatedString(buffer, "UTF-16LE")).toString();
                // trim() strips characters at or below U+0020 from both ends of the joined name.
                orderRecord.name = orderRecord.name.trim();
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.basePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.referencePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.baseHighPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.baseLowPrice = ByteDecoder.readInt(buffer);
                // Two bytes at offset 120. This follows the same 16-byte run of four ints that
                // opens kinds 2, 3 and 6.
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                orderRecord.priceDecimals = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.latestReferencePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.highPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.lowPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                // Offset 134. Kind 2 puts feeAmt in this slot and kinds 3 and 6 put gross here;
                // the surrounding fields line up across all three layouts.
                orderRecord.netAmount = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                orderRecord.volume = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.capital = ByteDecoder.readInt(buffer);
                // A single byte read straight from the stream, with no buffer.
                orderRecord.capitalExponent = (byte) byteArrayInputStream.read();
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.lastPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.quotePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                // From offset 159 onward the fields are specific to kind 1. This starts with eight
                // consecutive ints covering offsets 159 to 190.
                orderRecord.peRatio = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.pbvRatio = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.dividendYield = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                orderRecord.eps = ByteDecoder.readInt(buffer);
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
                // Eight bytes at offset 191. The six ints that follow end at offset 223.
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
                // Four single bytes at offsets 223 to 226. Each char cast of read() gives a value
                // up to U+00FF, or U+FFFF past the end of input.
                orderRecord.currency = (char) byteArrayInputStream.read();
                orderRecord.unitCode = (char) byteArrayInputStream.read();
                orderRecord.holdFlag = (byte) byteArrayInputStream.read();
                orderRecord.sideCode = (char) byteArrayInputStream.read();
                textBytes = new byte[20];
                byteArrayInputStream.read(textBytes);
                // Offsets 227 to 246. This is the last read for kind 1.
                orderRecord.remark = ByteDecoder.readString(textBytes, 20);
            } else if (packet.kind == (byte) 2) {
                // Shares the same shape up to offset 159 as kinds 1, 3 and 6: name block, prices,
                // decimals, volume, capital and exponent.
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
                fullOrderRecord.basePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.referencePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.baseHighPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.baseLowPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.priceDecimals = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.latestReferencePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.highPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.lowPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                // Offset 134, the slot that holds netAmount in kind 1.
                fullOrderRecord.feeAmt = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.volume = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.capital = ByteDecoder.readInt(buffer);
                fullOrderRecord.capitalExponent = (byte) byteArrayInputStream.read();
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.lastPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.quotePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                // Offset 159. From here the layout is specific to kind 2.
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
                fullOrderRecord.errCode = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.finalQty = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                // Three eight-byte reads in a row, at offsets 191, 199 and 207.
                fullOrderRecord.ratioLeft = ByteDecoder.readLong(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.ratioRight = ByteDecoder.readLong(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.sessionId = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                // Each date is built from four raw bytes by the CalendarDate constructor.
                fullOrderRecord.priceA = new CalendarDate(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.priceB = new CalendarDate(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.priceC = new CalendarDate(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.exercisePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.fillAmt = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.orderQty = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.orderAmt = ByteDecoder.readInt(buffer);
                // Single bytes at offsets 243 and 244. The char cast turns a -1 from exhausted
                // input into U+FFFF.
                fullOrderRecord.orderType = (char) byteArrayInputStream.read();
                fullOrderRecord.underlyingType = (byte) byteArrayInputStream.read();
                // The underlying text uses a 20-byte buffer, the same length passed to readString.
                buffer = new byte[20];
                byteArrayInputStream.read(buffer);
                // Offsets 245 to 264.
                fullOrderRecord.underlyingText = ByteDecoder.readString(buffer, 20);
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                // Two bytes at offset 265. The four ints that follow occupy offsets 267 to 282.
                fullOrderRecord.underlyingDecimals = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.underlyingLastPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.underlyingReferencePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.seqNo = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                fullOrderRecord.batchNo = ByteDecoder.readInt(buffer);
                // The last three single bytes, at offsets 283 to 285. The body ends at offset 286.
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
                summaryRecord.basePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.referencePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.baseHighPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.baseLowPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                summaryRecord.priceDecimals = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.latestReferencePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.highPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.lowPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                // Offset 134, the same slot that holds netAmount in kind 1.
                summaryRecord.gross = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                summaryRecord.volume = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.capital = ByteDecoder.readInt(buffer);
                summaryRecord.capitalExponent = (byte) byteArrayInputStream.read();
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.lastPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.quotePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                // Offset 159. The summary-specific ints start here and run through offset 190.
                summaryRecord.nav = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.premiumDiscount = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.dividendYield = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                summaryRecord.marketValue = ByteDecoder.readInt(buffer);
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
                // Eight bytes at offset 191, followed by three ints ending at offset 211.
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
                // Four single bytes at offsets 211 to 214.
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
                // Offset 223. This ends the summary body at offset 227.
                summaryRecord.limit = ByteDecoder.readInt(buffer);
            } else if (packet.kind == (byte) 4 || packet.kind == (byte) 5) {
                // No 80-byte text block precedes these fields. The first int is read at offset 24,
                // so this layout's offsets differ from the other three.
                QuoteRecord quoteRecord = packet.quote;
                byte[] buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.basePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.referencePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.baseHighPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.baseLowPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                // Offset 40, two bytes.
                quoteRecord.priceDecimals = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.latestReferencePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                // Eight bytes at offset 46, much earlier than the volume slot in the other
                // layouts.
                quoteRecord.volume = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.netChange = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.lastPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.quotePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.secondaryQuotePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.field2Value = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.holdingQuantity = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.updateCount = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.highPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.lowPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                // Offset 90. The value is built by the CalendarDate constructor from the raw
                // bytes.
                quoteRecord.turnover = new CalendarDate(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.openInterest = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.settlePrice = ByteDecoder.readInt(buffer);
                // A single byte at offset 102, read just before the 20-byte remark.
                quoteRecord.underlyingType = (byte) byteArrayInputStream.read();
                // Offsets 103 to 122, decoded by readString with length 20.
                byte[] remarkBytes = new byte[20];
                byteArrayInputStream.read(remarkBytes);
                quoteRecord.remark = ByteDecoder.readString(remarkBytes, 20);
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                quoteRecord.underlyingDecimals = ByteDecoder.readShort(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.underlyingLastPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.underlyingReferencePrice = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.bid2 = ByteDecoder.readInt(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.ask2 = ByteDecoder.readInt(buffer);
                // A single byte at offset 141.
                quoteRecord.flag = (byte) byteArrayInputStream.read();
                buffer = new byte[2];
                byteArrayInputStream.read(buffer);
                // Offsets 142 and 143, decoded as text of length 2.
                quoteRecord.symbol = ByteDecoder.readString(buffer, 2);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                quoteRecord.bidPrice = ByteDecoder.readInt(buffer);
                buffer = new byte[8];
                byteArrayInputStream.read(buffer);
                quoteRecord.totalVolume = ByteDecoder.readLong(buffer);
                buffer = new byte[4];
                byteArrayInputStream.read(buffer);
                // Offset 156. This is the last read for kinds 4 and 5, and the body ends at offset
                // 160.
                quoteRecord.askSize = ByteDecoder.readInt(buffer);
            }
        } catch (Exception e) {
        } catch (Throwable t) {
            // Only throwables that are not Exceptions get here. The stream is closed and the
            // throwable is rethrown to the caller.
            try {
                byteArrayInputStream.close();
            } catch (Exception ignored) {
            }
            throw t;
        }
        try {
            // Closing a ByteArrayInputStream has no effect. This call only mirrors the error path
            // above.
            byteArrayInputStream.close();
        } catch (Exception ignored) {
        }
        // If an Exception stopped decoding, fields read before it stay set and later ones keep
        // their defaults.
        return packet;
    }

    /**
     * Returns the same constant for every instance. It does not depend on the activity or screen
     * passed to the constructor.
     */
    @Override
    public final int getFunctionCode() {
        return 1345323023;
    }

    /**
     * Always 1, whatever instance is asked.
     */
    @Override
    public final int getMode() {
        return 1;
    }
}
