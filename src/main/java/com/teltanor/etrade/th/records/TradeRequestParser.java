/*
 * Builds a short trade-report request and decodes the reply into TradeRequest records. build
 * writes the first byte of head, the three given bytes, a 4-byte value of 50 and the first byte of
 * tail, 9 bytes when both strings are non-empty. parse reads a 4-byte count and then a 49-byte
 * record per entry. The time field is never read from the reply and keeps its default. Both
 * methods swallow any exception and return what they produced up to that point.
 */
package com.teltanor.etrade.th.records;

import android.app.Activity;

import com.teltanor.core.time.TimeOfDay;
import com.teltanor.core.task.BitUtil;
import com.teltanor.core.task.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 1345323016 【回報單】
 */
public final class TradeRequestParser extends KmmRequest {

    public TradeRequestParser(final Activity activity, final int seq) {
        super(activity, seq);
    }

    @Override
    public final int getMode() {
        return 1;
    }

    @Override
    public final int getFunctionCode() {
        return 1345323016;
    }


    //
    // 解析回傳的回報單 byte 結構
    //
    public static final class TradeRequestList {

        public TradeRequestList() {
            this.requests = new ArrayList<TradeRequest>();
        }

        public List<TradeRequest> requests;
    }

    //
    // TradeRequest Record
    //
    public static final class TradeRequest {

        public byte market;                             //S1  1B = 市場別
        public byte symbolType;                         //S2  1B = 商品類別
        public String symbol;                           //A1  20B = 商品代號
        public long volume;                             //P1  8B = 成交量
        public byte tradeSide;                          //T1  1B = 成交買賣別
        public int reference;                           //Q1  4B = 參考價
        public int ceiling;                             //Q2  4B = 漲停價
        /**
         * parse never assigns this field, so every decoded record keeps the TimeOfDay(0, 0)
         * created here.
         */
        public TimeOfDay time = new TimeOfDay(0, 0);
        public int floor;                               //S3  4B = 跌停價
        public short decimals;                          //F1  2B = 小數位數
        public int price;                               //S4  4B = 成交價
    }


    ///////////////////////////////////////////////////////////////////////////
    // Builder
    ///////////////////////////////////////////////////////////////////////////
    public static byte[] build(final String head, final byte first, final byte second, final byte third, final String tail) {

        ByteArrayOutputStream outputStream = null;

        // An empty head makes getBytes()[0] throw before anything is written, so an empty array
        // comes back; an empty tail leaves the first 8 bytes. A first character that encodes to
        // several bytes contributes only its leading byte.
        try {

            outputStream = new ByteArrayOutputStream();

            // 僅寫入字串的第一個 byte
            outputStream.write(head.getBytes()[0]);
            outputStream.write(first);
            outputStream.write(second);
            outputStream.write(third);
            // The constant 50 is written as a 4-byte integer regardless of the arguments.
            outputStream.write(BitUtil.intToBytes(50));
            outputStream.write(tail.getBytes()[0]);
        }
        catch (Exception ignore) {
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (Exception ignore) {
                }
            }
        }

        // close leaves a ByteArrayOutputStream usable, so the buffer is returned intact.
        return outputStream.toByteArray();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parser
    ///////////////////////////////////////////////////////////////////////////
    public static TradeRequestList parse(final byte[] origin) {
        // Created first, so a null origin, which makes the stream constructor throw, returns an
        // empty list.
        final TradeRequestList result = new TradeRequestList();

        ByteArrayInputStream inputStream = null;

        try {

            inputStream = new ByteArrayInputStream(origin);

            byte[] array;

            //II .  委託單量
            array = new byte[4];
            inputStream.read(array);
            final int listCount = ByteDecoder.readInt(array);

            // Each record is 1 + 1 + 20 + 8 + 1 + 4 + 4 + 4 + 2 + 4 = 49 bytes; the available
            // check ends the loop once the buffer is spent, so a count of 10 with 98 bytes after
            // it yields exactly 2 records.
            for (int l = 0; l < listCount && inputStream.available() > 0; l++) {

                final TradeRequest request = new TradeRequest();

                //S1  1B = 市場別
                request.market = (byte) inputStream.read();

                //S2  1B = 商品類別
                request.symbolType = (byte) inputStream.read();

                //A1  20B = 商品代號
                array = new byte[20];
                inputStream.read(array);
                request.symbol = ByteDecoder.readString(array, 20);

                //P1  8B = 成交量
                array = new byte[8];
                inputStream.read(array);
                request.volume = ByteDecoder.readLong(array);

                //T1  1B = 成交買賣別
                request.tradeSide = (byte) inputStream.read();

                //Q1  4B = 參考價
                array = new byte[4];
                inputStream.read(array);
                request.reference = ByteDecoder.readInt(array);

                //Q2  4B = 漲停價
                array = new byte[4];
                inputStream.read(array);
                request.ceiling = ByteDecoder.readInt(array);

                //S3  4B = 跌停價
                array = new byte[4];
                // floor is read straight after ceiling; time, declared between them, takes no
                // bytes on the wire.
                inputStream.read(array);
                request.floor = ByteDecoder.readInt(array);

                //F1  2B = 小數位數
                array = new byte[2];
                inputStream.read(array);
                // decimals sits at offset 43 of the record and price at 45, the record's last 4
                // bytes.
                request.decimals = ByteDecoder.readShort(array);

                //S4  4B = 成交價
                array = new byte[4];
                inputStream.read(array);
                request.price = ByteDecoder.readInt(array);

                // Added only after price is read; an exception mid-record drops that record and
                // keeps earlier ones.
                result.requests.add(request);
            }
        }
        catch (Exception ignore) {
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ignore) {
                }
            }
        }

        return result;
    }
}
