/*
 * Decodes an intraday trade-detail reply for one symbol into a header, its trading sessions and a
 * list of time-stamped rows, and encodes the symbol for the request. parse reads a 43-byte fixed
 * header, a 1-byte session count with 4-byte sessions, then a 4-byte row count with 35-byte rows.
 * While reading rows it accumulates a running total volume and a volume-weighted average of the
 * decoded close price. Each row therefore depends on the row added before it and on the header's
 * decimals having been read first. serialize writes the same 21-byte type-plus-symbol layout as
 * the other response classes.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.ByteDecoder;
import com.teltanor.core.task.NumericStrings;
import com.teltanor.etrade.th.common.PriceFormatter;
import com.teltanor.etrade.th.model.Symbol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class TradeDetailResponse extends KmmRequest {
    public static final class TimeSlot {
        public short startMinute = 0;
        public short endMinute = 0;

        /**
         * The short is split as hour*100+minute. For example, 930 gives hour 9 and minute 30, each
         * passed to NumericStrings.padLeft with width 2 and then joined with a colon.
         */
        public final String formatStart() {
            final int hour = this.startMinute / 100;
            final int min = this.startMinute % 100;

            return NumericStrings.padLeft(Integer.toString(hour), 2) + ":" +
                    NumericStrings.padLeft(Integer.toString(min), 2);
        }

        /**
         * Same split as formatStart, applied to endMinute; for example, 1130 gives 11 and 30.
         */
        public final String formatEnd() {
            final int hour = this.endMinute / 100;
            final int min = this.endMinute % 100;

            return NumericStrings.padLeft(Integer.toString(hour), 2) + ":" +
                    NumericStrings.padLeft(Integer.toString(min), 2);
        }
    }

    public static final class TradeRow {
        public TimeOfDay time = null;
        public int open = 0;
        public int high = 0;
        public int low = 0;
        public int close = 0;
        public long volume = 0;
        /**
         * average and totalVolume are not read from the data; parse derives them from this row and
         * earlier rows.
         */
        public double average = 0;
        public int side = 0;
        public int status = 0;
        public long totalVolume = 0;
        public double priceValue = 0;
    }

    public static final class TradeHeader {
        public byte marketType = 0;
        public String symbolCode = null;
        public int refPrice = 0;
        public int ceilingPrice = 0;
        public int floorPrice = 0;
        public short startTime = 0;
        public short endTime = 0;
        public short decimals = 0;
        public int flags = 0;
        public List<TimeSlot> sessions = new ArrayList();
        public List<TradeRow> records = new ArrayList();
    }

    /**
     * Header fields, sessions and rows are read strictly in this order, so any layout change
     * shifts every later offset. Exceptions are swallowed and the partly filled header is
     * returned.
     */
    public static TradeHeader parse(final byte[] bytes) {
        final TradeHeader resp = new TradeHeader();
        final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        try {
            resp.marketType = (byte) bais.read();
            byte[] strBuf = new byte[20];
            bais.read(strBuf); // account
            resp.symbolCode = ByteDecoder.readString(strBuf, 20);

            byte[] intBuf = new byte[4];
            bais.read(intBuf);
            resp.refPrice = ByteDecoder.readInt(intBuf);
            bais.read(intBuf = new byte[4]);
            resp.ceilingPrice = ByteDecoder.readInt(intBuf);
            bais.read(intBuf = new byte[4]);
            resp.floorPrice = ByteDecoder.readInt(intBuf);
            byte[] shortBuf = new byte[2];
            bais.read(shortBuf);
            resp.startTime = ByteDecoder.readShort(shortBuf);
            bais.read(shortBuf = new byte[2]);
            resp.endTime = ByteDecoder.readShort(shortBuf);
            bais.read(shortBuf = new byte[2]);
            resp.decimals = ByteDecoder.readShort(shortBuf);
            bais.read(intBuf = new byte[4]);
            resp.flags = ByteDecoder.readInt(intBuf);
            // The count is one unsigned byte, so 0 to 255 sessions. At end of stream read()
            // returns -1 and the loop is skipped. This loop has no available() check, so a stream
            // that runs out mid-list still yields limit sessions built from zero-filled buffers.
            int limit = bais.read();
            for (int i = 0; i < limit; i += 1) {
                final TimeSlot slot = new TimeSlot();
                bais.read(shortBuf = new byte[2]); // START
                slot.startMinute = ByteDecoder.readShort(shortBuf);
                bais.read(shortBuf = new byte[2]); // END
                slot.endMinute = ByteDecoder.readShort(shortBuf);

                resp.sessions.add(slot);
            }

            bais.read(intBuf = new byte[4]);
            limit = ByteDecoder.readInt(intBuf);
            // Each row is 35 bytes: 3 for the time, four 4-byte prices, an 8-byte volume and two
            // 4-byte ints.
            for (int i = 0; i < limit && bais.available() > 0; i += 1) {
                final TradeRow record = new TradeRow();
                final byte[] timeOfDayBuf = new byte[3];
                bais.read(timeOfDayBuf);
                record.time = new TimeOfDay(timeOfDayBuf, 0);
                bais.read(intBuf = new byte[4]);
                record.open = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                record.high = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                record.low = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                record.close = ByteDecoder.readInt(intBuf);
                byte[] longBuf = new byte[8];
                bais.read(longBuf);
                record.volume = ByteDecoder.readLong(longBuf);
                bais.read(intBuf = new byte[4]);
                record.side = ByteDecoder.readInt(intBuf);
                bais.read(intBuf = new byte[4]);
                record.status = ByteDecoder.readInt(intBuf);

                // running total of amounts and weighted average over all rows so far
                if (i == 0) {
                    record.totalVolume = record.volume;
                    record.average = PriceFormatter.decodePrice(record.close, resp.decimals);
                }
                else {
                    // Index i-1 is valid because rows are only appended, one per iteration, in
                    // read order.
                    final TradeRow prev = resp.records.get(i - 1);
                    // totalVolume is still 0 here, so += yields prev.totalVolume + volume. If that
                    // sum is 0, the division below gives NaN.
                    record.totalVolume += prev.totalVolume + record.volume;
                    record.average = (prev.average * (double) prev.totalVolume +
                            PriceFormatter.decodePrice(record.close, resp.decimals) * (double) record.volume) / (double) record.totalVolume;
                }

                resp.records.add(record);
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
     * Writes 21 bytes: the low 8 bits of type, then the symbol text's default-charset bytes cut or
     * zero-padded to 20. A null symbol gives an empty array.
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

    public TradeDetailResponse(Activity owner, int callback) {
        super(owner, callback);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    /**
     * An opaque constant handed to KmmRequest, distinct from the codes of the other response
     * classes.
     */
    @Override
    public final int getFunctionCode() {
        return 1345323015;
    }
}
